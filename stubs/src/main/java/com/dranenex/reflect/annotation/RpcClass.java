// Stand-in for the framework's service annotation: value is the name the service is registered
// and called by.
package com.dranenex.reflect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcClass {
	String value();

	int serviceType() default 0;

	String desc() default "";

	boolean http() default false;
}
