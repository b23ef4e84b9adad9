/*
 * Runtime-retained scope annotation for types; IdentityModuleInjectionManager opens its Toothpick
 * scope under this annotation class.
 */
package com.fenvevo.identity.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IdentityScope {
}
