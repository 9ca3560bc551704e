package unnamed;

public class ai {
 public aj a = new aj();
 public ag int_ = new ag(), world = new ag(), for_ = new ag();
}
