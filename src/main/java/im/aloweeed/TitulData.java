/*
 * Immutable pair of two strings, state and owner, with no behaviour.
 */
package im.aloweeed;

public record TitulData(String state, String owner) {

}
