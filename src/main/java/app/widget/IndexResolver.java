/*
 * Maps an int position to another int index; implementors define the mapping.
 */
package app.widget;

public interface IndexResolver {
    int resolve(int pos);
}
