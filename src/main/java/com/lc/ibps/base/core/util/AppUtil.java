/*
 * Spring sets the static context when it creates this component. getBean and getProperty read that
 * context, so they work only after the component has been created.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 访问Spring上下文的工具类：按类型取bean，读取配置。
 */
@Component
public class AppUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		AppUtil.context = applicationContext;
	}

	/**
	 * Returns the bean of the given type, or null when the context holds none.
	 */
	public static <T> T getBean(Class<T> cls) {
		// Checking bean names first turns "no matching bean" into null instead of
		// NoSuchBeanDefinitionException. Several matching beans still make getBean throw.
		if (context == null || context.getBeanNamesForType(cls).length == 0) {
			return null;
		}
		return context.getBean(cls);
	}

	public static String getProperty(String key) {
		// Unlike getBean, this throws NullPointerException if the context has not been set yet.
		return context.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}
}
