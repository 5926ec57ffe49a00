/*
 * Abstract base whose subclasses answer a single isReady question.
 */
package com.syrevan.epub;

abstract class PageCheck {

	abstract boolean isReady();

}
