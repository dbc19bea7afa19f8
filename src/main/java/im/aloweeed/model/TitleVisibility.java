/*
 * Whether a title is open to every player or limited to its owner.
 */
package im.aloweeed.model;

public enum TitleVisibility {
    PUBLIC,
    PRIVATE
}
