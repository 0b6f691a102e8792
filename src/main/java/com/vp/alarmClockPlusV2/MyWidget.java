/*
 * Source-only type marker annotation, discarded at compile time, so invisible at runtime.
 */
package com.vp.alarmClockPlusV2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface MyWidget {
}
