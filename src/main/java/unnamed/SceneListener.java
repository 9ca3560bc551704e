package unnamed;

public interface SceneListener {
 void if_(Item camera);
 void a(Item light);
}
