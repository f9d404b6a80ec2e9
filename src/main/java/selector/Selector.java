package selector;

import javax.annotation.Nullable;

import dom.HtmlElement;
import dom.Node;

/**
 * Selects elements from a DOM tree with an {@link Evaluator}.
 */
public class Selector {
    /**
     * Find elements matching the evaluator.
     * @param evaluator evaluator to match with
     * @param root root element to descend into
     * @return matching elements, empty if none
     */
    public static Elements collect(Evaluator evaluator, HtmlElement root) {
        Elements elements = new Elements();
        // Elements are tested on entry, in document order, and the root itself can match.
        NodeTraversor.traverse(new CollectingVisitor(root, elements, evaluator), root);
        return elements;
    }

    /**
     * Tests elements on entry, in document order, as collect does. STOP ends the walk at the first
     * hit.
     */
    static class FirstMatchVisitor implements NodeFilter {
        private final Evaluator evaluator;
        @Nullable
        private HtmlElement currentRoot;
        @Nullable
        private HtmlElement match;

        FirstMatchVisitor(final Evaluator evaluator) {
            currentRoot = null;
            match = null;
            this.evaluator = evaluator;
        }

        @Override
        public FilterResult head(final Node node, final int depth) {
            if (node instanceof HtmlElement) {
                final HtmlElement el = (HtmlElement)node;
                // currentRoot is only set by findMatch. Calling head outside it passes null as the
                // root.
                if (evaluator.matches(currentRoot, el)) {
                    match = el;
                    return FilterResult.STOP;
                }
            }
            return FilterResult.CONTINUE;
        }

        @Override
        public FilterResult tail(final Node node, final int depth) {
            return FilterResult.CONTINUE;
        }

        @Nullable
        HtmlElement findMatch(final HtmlElement root, final HtmlElement start) {
            // Resetting lets one visitor be reused without returning an earlier match.
            currentRoot = root;
            match = null;
            NodeTraversor.filter(this, start);
            return match;
        }
    }

    /**
     * Find the first element matching the evaluator, starting at root.
     * @param evaluator evaluator to match with
     * @param root root element to descend into
     * @return first matching element, or null
     */
    @Nullable
    public static HtmlElement findFirst(final Evaluator evaluator, final HtmlElement root) {
        // root serves both as the evaluation context and as the traversal start.
        return new FirstMatchVisitor(evaluator).findMatch(root, root);
    }

    private static class CollectingVisitor implements NodeVisitor {
        private final Evaluator evaluator;
        private final Elements elements;
        private final HtmlElement root;

        CollectingVisitor(final HtmlElement root, final Elements elements, final Evaluator evaluator) {
            this.root = root;
            this.elements = elements;
            this.evaluator = evaluator;
        }

        @Override
        public void head(final Node node, final int depth) {
            if (node instanceof HtmlElement) {
                final HtmlElement el = (HtmlElement)node;
                if (evaluator.matches(root, el)) {
                    elements.add(el);
                }
            }
        }

        @Override
        public void tail(final Node node, final int depth) {
        }
    }
}
