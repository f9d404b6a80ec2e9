/*
 * Combines child evaluators into OR and AND tests over an element. Only the first index entries of
 * the list are consulted by matches, so updateCount must run after every change to the list.
 * OrEvaluator succeeds on the first child that matches, scanning front to back. AndEvaluator fails
 * on the first child that does not match, scanning back to front. The right-most accessors let a
 * caller inspect or swap the last counted child.
 */
package selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import dom.HtmlElement;
import strings.StringUtil;

/**
 * Base combining (and, or) evaluator.
 */
public abstract class CombiningEvaluator extends Evaluator {
    final ArrayList<Evaluator> evaluators;
    /**
     * Count of active evaluators, kept equal to the list size by updateCount.
     */
    int index = 0;

    CombiningEvaluator() {
        evaluators = new ArrayList<>();
    }

    CombiningEvaluator(final Collection<Evaluator> evaluators) {
        this();
        this.evaluators.addAll(evaluators);
        updateCount();
    }

    @Nullable
    Evaluator rightMostEvaluator() {
        // Gives null when no evaluators are counted yet.
        return (index > 0) ? evaluators.get(index-1) : null;
    }

    void replaceRightMostEvaluator(final Evaluator replacement) {
        // Requires index of at least 1; with index 0, set(-1) throws IndexOutOfBoundsException.
        evaluators.set(index-1, replacement);
    }

    void updateCount() {
        this.index = evaluators.size();
    }

    /**
     * Evaluator for OR condition.
     */
    public static final class OrEvaluator extends CombiningEvaluator {
        OrEvaluator(final Collection<Evaluator> evaluators) {
            super();
            // super() has just left index at zero, so the given evaluators are added directly.
            if (this.index > 1) {
                this.evaluators.add(new AndEvaluator(evaluators));
            } else {
                this.evaluators.addAll(evaluators);
            }
            this.updateCount();
        }

        OrEvaluator(final Evaluator... evaluators) {
            this(Arrays.asList(evaluators));
        }

        OrEvaluator() {
            super();
        }

        @Override
        public boolean matches(final HtmlElement root, final HtmlElement element) {
            // An empty OR matches nothing and returns false.
            for (int i = 0; i < this.index; i++) {
                if (this.evaluators.get(i).matches(root, element)) {
                    return true;
                }
            }
            return false;
        }

        public void addEvaluator(final Evaluator evaluator) {
            this.evaluators.add(evaluator);
            // Recounts so that matches sees the new evaluator.
            this.updateCount();
        }

        @Override
        public String toString() {
            // Children are joined with ", ", as in a selector group.
            return StringUtil.join(this.evaluators, ", ");
        }
    }

    /**
     * Evaluator for AND condition.
     */
    public static final class AndEvaluator extends CombiningEvaluator {
        AndEvaluator(final Collection<Evaluator> evaluators) {
            super(evaluators);
        }

        AndEvaluator(final Evaluator... evaluators) {
            this(Arrays.asList(evaluators));
        }

        @Override
        public boolean matches(final HtmlElement root, final HtmlElement element) {
            // An empty AND matches everything and returns true.
            for (int i = this.index - 1; i >= 0; i--) {
                if (!this.evaluators.get(i).matches(root, element)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            // Children are joined with no separator, as in a compound selector.
            return StringUtil.join(this.evaluators, "");
        }
    }
}
