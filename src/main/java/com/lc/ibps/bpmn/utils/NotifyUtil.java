/*
 * Renders notification texts from FreeMarker templates. One shared Configuration, built when the
 * class loads, resolves the template-key folder and file name under /templates on the classpath.
 * Each of the three getters renders one file with the given variables into a string.
 */
package com.lc.ibps.bpmn.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * <pre>
 * 描述：通知内容公共类，按模板类型渲染 classpath 下 templates/&lt;模板类型&gt;/ 的 FreeMarker 模板
 * （title.ftl 标题、text.ftl 文本、html.ftl HTML）
 * </pre>
 */
public class NotifyUtil {

	/**
	 * A FreeMarker Configuration is safe to share between threads once set up, and it caches
	 * loaded templates, so one static instance serves every call.
	 */
	private static final Configuration CONFIGURATION = createConfiguration();

	private static Configuration createConfiguration() {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
		configuration.setClassForTemplateLoading(NotifyUtil.class, "/templates");
		configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
		// Errors inside a template reach the caller as TemplateException instead of being printed
		// into the output.
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		// FreeMarker does not log these exceptions as well, since they are thrown to the caller.
		configuration.setLogTemplateExceptions(false);
		return configuration;
	}

	/**
	 * 标题；模板不存在时抛出 IOException（TemplateNotFoundException）
	 */
	public static String getTitle(String templateKey, Map<String, Object> vars) throws IOException, TemplateException {
		return render(templateKey, "title.ftl", vars);
	}

	/**
	 * 文本内容
	 */
	public static String getText(String templateKey, Map<String, Object> vars) throws IOException, TemplateException {
		return render(templateKey, "text.ftl", vars);
	}

	/**
	 * HTML内容
	 */
	public static String getHtml(String templateKey, Map<String, Object> vars) throws IOException, TemplateException {
		return render(templateKey, "html.ftl", vars);
	}

	private static String render(String templateKey, String name, Map<String, Object> vars) throws IOException, TemplateException {
		// Example: key "task" with title.ftl loads templates/task/title.ftl through the
		// class-based loader.
		Template template = CONFIGURATION.getTemplate(templateKey + "/" + name);
		// Rendering into memory returns the whole text at once; nothing is written out if
		// processing fails.
		StringWriter writer = new StringWriter();
		template.process(vars, writer);
		return writer.toString();
	}
}
