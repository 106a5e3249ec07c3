package com.ai.toptea.sysm.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The global registry of the started server components, served by bean name from the Spring
 * context. Declare it first in the XML context so that the other beans can use it while they are
 * created:
 * <pre>
 * &lt;bean id="context" class="com.ai.toptea.sysm.context.Context" factory-method="getContext"/&gt;
 * </pre>
 */
public class Context implements ApplicationContextAware {

	private static final Context context = new Context();

	private volatile ApplicationContext applicationContext;

	private Context() {
	}

	/**
	 * The one instance.
	 */
	public static Context getContext() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * The bean of that name, created if not yet; null for an unknown name or before the Spring
	 * context has set itself.
	 */
	public Object getAttribute(String name) {
		ApplicationContext ac = this.applicationContext;
		if (ac == null || name == null) {
			return null;
		}
		return ac.containsBean(name) ? ac.getBean(name) : null;
	}
}
