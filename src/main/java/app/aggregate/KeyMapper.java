/*
 * Maps a key of type T to a String.
 */
package app.aggregate;

public interface KeyMapper<T> {
   String mapKey(T key);
}
