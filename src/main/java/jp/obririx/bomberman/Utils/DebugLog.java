/*
 * Offers static verbose, debug, warning, info and error logging calls, with or without a message,
 * whose bodies are empty, so calls have no effect.
 */
package jp.obririx.bomberman.Utils;

public class DebugLog
{
	public static void v()
	{
	}

	public static void v(String log)
	{
	}

	public static void d()
	{
	}

	public static void d(String log)
	{
	}

	public static void w()
	{
	}

	public static void w(String log)
	{
	}

	public static void i()
	{
	}

	public static void i(String log)
	{
	}

	public static void e()
	{
	}

	public static void e(String log)
	{
	}

	private static String className()
	{
		String fullClassName = Thread.currentThread().getStackTrace()[4].getClassName();
		// With no dot in the name, lastIndexOf gives -1, so the whole name is returned.
		return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
	}

	private static String metaData()
	{
		StackTraceElement elem = Thread.currentThread().getStackTrace()[4];
		String methodName = elem.getMethodName();
		int lineNumber = elem.getLineNumber();
		return new StringBuilder().append(methodName).append(" [Line ").append(lineNumber).append("] ").toString();
	}


}
