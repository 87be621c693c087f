// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// A media item: the address to play.
package e.a.a.a;

import android.net.Uri;

public final class l1 {
	final Uri uri;

	private l1(Uri uri) {
		this.uri = uri;
	}

	public static l1 b(Uri uri) {
		return new l1(uri);
	}
}
