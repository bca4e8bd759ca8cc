// Stand-in for the xUtils 2 SDK, which no registry serves: view injection by annotations.
// Walks the class and its app superclasses (private members included): @ViewInject fields get
// findViewById(id); @OnClick / @OnItemClick / @OnItemSelected methods become listeners.
// Ids with no view are skipped. An exception from a handler propagates (unwrapped).
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) continue;
				View v = root.findViewById(vi.value());
				if (v == null) continue;
				try {
					f.setAccessible(true);
					f.set(handler, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				OnItemClick oic = m.getAnnotation(OnItemClick.class);
				OnItemSelected ois = m.getAnnotation(OnItemSelected.class);
				int[] ids = oc != null ? oc.value() : oic != null ? oic.value() : ois != null ? ois.value() : new int[0];
				if (ids.length > 0) m.setAccessible(true);
				for (int id : ids) {
					View v = root.findViewById(id);
					if (v == null) continue;
					hook(handler, m, v, oc != null, oic != null);
				}
			}
		}
	}

	private static void hook(final Object h, final Method m, View v, boolean click, boolean itemClick) {
		if (click) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					call(h, m, view);
				}
			});
		} else if (itemClick) {
			((AdapterView<?>) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					call(h, m, parent, view, position, id);
				}
			});
		} else {
			((AdapterView<?>) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					call(h, m, parent, view, position, id);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	private static void call(Object h, Method m, Object... args) {
		try {
			m.invoke(h, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			if (t instanceof Error) throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
