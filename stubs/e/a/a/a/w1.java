// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// The player as its listeners see it, with the listener's interface and the types it names.
package e.a.a.a;

import java.util.List;

import e.a.a.a.x2.y0;
import e.a.a.a.z2.l;

public interface w1 {
	/** Player listener; g(playWhenReady, state) is told each change of the playback state. */
	interface c_2 {
		void I(w1 source, d_2 events);
		void M();
		void N(l1 mediaItem, int reason);
		void P(t1 error);
		void U(t1 error);
		void Q(b commands);
		void c(v1 parameters);
		void e(f oldPosition, f newPosition, int reason);
		void f(int state);
		void g(boolean playWhenReady, int state);
		void J(boolean enabled);
		void i(int value);
		void j(boolean playWhenReady, int reason);
		void u(y0 trackGroups, l selections);
		void b0(l2 timeline, int reason);
		void v(List list);
		void k0(boolean enabled);
		void y(m1 metadata);
		void m(boolean enabled);
		void n(int value);
	}

	/** Events. */
	final class d_2 {
	}

	/** Commands. */
	final class b {
	}

	/** A playback position. */
	final class f {
	}
}
