/*
 * Marks an observer method that receives events when the library is built with
 * setObserveAnnotationRequired(true).
 */
package com.milalia.blelibrary.observer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Observe {
}
