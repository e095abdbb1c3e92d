package com.evvelio.silbops.mapreduce;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Test helper: silences a logger, or records what a class logs.
 */
public class LoggerUtils {

	/**
	 * Detaches the logger from the console; its level stays, so appenders added later still see it.
	 */
	public static Logger disableLogFor(String name) {
		Logger logger = (Logger) LoggerFactory.getLogger(name);
		logger.detachAndStopAllAppenders();
		logger.setAdditive(false);
		return logger;
	}

	public static Logger disableLogFor(Class<?> clazz) {
		return disableLogFor(clazz.getName());
	}

	/**
	 * A live list of the events the class logs from now on.
	 */
	public static List<ILoggingEvent> listAppenderFor(Class<?> clazz) {
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		disableLogFor(clazz).addAppender(appender);
		return appender.list;
	}
}
