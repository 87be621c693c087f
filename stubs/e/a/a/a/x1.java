// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// The listener's default bodies: none of them does anything.
package e.a.a.a;

import java.util.List;

public final class x1 {
	public static void a(w1.c_2 listener, w1.b commands) {}
	public static void b(w1.c_2 listener, w1 source, w1.d_2 events) {}
	public static void c(w1.c_2 listener, boolean enabled) {}
	public static void d(w1.c_2 listener, boolean enabled) {}
	public static void f(w1.c_2 listener, l1 mediaItem, int reason) {}
	public static void g(w1.c_2 listener, m1 metadata) {}
	public static void h(w1.c_2 listener, boolean playWhenReady, int reason) {}
	public static void j(w1.c_2 listener, int value) {}
	public static void k(w1.c_2 listener, int state) {}
	public static void l(w1.c_2 listener, t1 error) {}
	public static void m(w1.c_2 listener, t1 error) {}
	public static void p(w1.c_2 listener, w1.f oldPosition, w1.f newPosition, int reason) {}
	public static void r(w1.c_2 listener, List list) {}
	public static void s(w1.c_2 listener, l2 timeline, int reason) {}
}
