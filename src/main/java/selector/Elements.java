package selector;

import java.util.ArrayList;
import java.util.List;

import dom.HtmlElement;
import dom.Node;
import strings.StringUtil;

/**
 * A list of {@link HtmlElement}s, with methods that act on every element in the list.
 */
public class Elements extends ArrayList<HtmlElement> {

    public Elements() {
        super();
    }

    public Elements(final int initialCapacity) {
        super(initialCapacity);
    }

    public Elements(final List<HtmlElement> elements) {
        super(elements);
    }

    /**
     * Creates a copy of these elements, cloning each element.
     * @return the copy
     */
    @Override
    public Elements clone() {
        // Presized to this list's size, and each element's own clone() supplies the copy.
        final Elements clone = new Elements(size());
        for (HtmlElement e: this)
            clone.add(e.clone());
        return clone;
    }

    /**
     * Joins the HTML of each element with newlines.
     */
    public String html() {
        final StringBuilder sb = StringUtil.newBuilder();
        for (final Node element : this) {
            // The separator depends on the builder length, so there is no leading or trailing
            // newline. An empty list gives "", and a first element rendering empty adds no
            // newline.
            if (sb.length() != 0) {
                sb.append("\n");
            }
            sb.append(element.toHtml());
        }
        return StringUtil.builderToString(sb);
    }

    /**
     * Detaches every element in this list.
     * @return this, for chaining
     */
    public Elements detachAll() {
        // The list still holds the detached elements afterwards.
        for (HtmlElement element : this) {
            element.detach();
        }
        return this;
    }

    /**
     * Same as {@link #html()}.
     */
    @Override
    public String toString() {
        return html();
    }
}
