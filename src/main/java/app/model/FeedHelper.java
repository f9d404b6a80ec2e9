/*
 * Holds no state; its only member is an empty public constructor.
 */
package app.model;

public class FeedHelper {

    public FeedHelper () {
    }
}
