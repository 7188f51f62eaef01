/*
 * Plain holder for two strings, visible within the package.
 */
package unnamed;

public final class StringPair {

    String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

}
