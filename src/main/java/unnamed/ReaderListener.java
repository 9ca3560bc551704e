/*
 * SceneReader calls a(String) with the reason reading failed, or a() on success.
 */
package unnamed;

public interface ReaderListener {
 void a(String message);
 void a();
}
