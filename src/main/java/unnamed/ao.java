package unnamed;

public interface ao {
 void a(String message);
 void a();
}
