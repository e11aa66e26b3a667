// Stand-in for the support library's ArraySet (android.support.v4.util); a plain HashSet.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {

	public ArraySet() {
	}
}
