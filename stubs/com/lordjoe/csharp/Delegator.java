package com.lordjoe.csharp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Small replacement for the com.lordjoe.csharp delegate library, which no registry serves: it
 * binds a one-method interface to a method of the same parameters, found by name on a target.
 */
public class Delegator
{
	private final Class<?> delegateInterface;
	private final Method delegateMethod;

	public Delegator(Class<?> delegateInterface)
	{
		this.delegateInterface = delegateInterface;
		this.delegateMethod = delegateInterface.getMethods()[0];
	}

	public Object build(final Object target, String methodName)
	{
		final Method targetMethod;
		try
		{
			targetMethod = target.getClass().getMethod(methodName, delegateMethod.getParameterTypes());
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException(e);
		}
		return Proxy.newProxyInstance(delegateInterface.getClassLoader(), new Class<?>[] { delegateInterface },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						return (method.getDeclaringClass() == Object.class ? method : targetMethod).invoke(target, args);
					}
				});
	}
}
