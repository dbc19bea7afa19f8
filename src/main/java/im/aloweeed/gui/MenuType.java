/*
 * Kinds of menu that a MenuHolder records for an inventory.
 */
package im.aloweeed.gui;

public enum MenuType {
    ROOT,
    PRIVATE,
    PUBLIC,
    ADMIN
}
