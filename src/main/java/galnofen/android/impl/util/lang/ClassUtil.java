/*
 * Collects every interface a class implements, whether directly, through superinterfaces or
 * through superclasses, in first-found order with each interface listed once.
 */
package galnofen.android.impl.util.lang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class ClassUtil {
	public static List<Class<?>> getAllInterfaces(Class<?> nClass) {
		// A null class yields null rather than an empty list.
		List<Class<?>> list = null;

		if (nClass != null) {
			LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
			getAllInterfaces(nClass, interfaces);
			list = new ArrayList<Class<?>>(interfaces);
		}

		return list;
	}

	private static void getAllInterfaces(Class<?> nClass,
			HashSet<Class<?>> interfaces) {
		while (nClass != null && nClass != Object.class) {
			Class<?>[] members = nClass.getInterfaces();
			// add returns false for an interface already seen, so a shared superinterface is
			// walked only once.
			for (Class<?> member : members)
				if (interfaces.add(member))
					getAllInterfaces(member, interfaces);
			nClass = nClass.getSuperclass();
		}
	}
}
