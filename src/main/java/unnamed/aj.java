package unnamed;

public class aj {
 public ak do_ = new ak();
 public al if_ = new al();
 public float int_;

 public void if_(aj t) {
  do_.a(t.do_);
  if_.a(0);
  if_.if_(t.if_);
  int_ = t.int_;
 }

 public void a(ak r) {
  do_.m = ag.mul(r.m, do_.m);
 }

 public void a(int i, al v) {
  ag g = new ag();
  g.a(do_);
  g.a(i, v);
  if (i == 3) {
   v.a(0);
   v.if_(if_);
  }
 }
}
