/*
 * Source-only method marker: the compiler discards it, so no runtime code can read it.
 */
package com.nordeno.identity.backend.configs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface SkipAuthorization {
}
