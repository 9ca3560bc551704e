package unnamed;

public interface ap {
 void if_(ah camera);
 void a(ah light);
}
