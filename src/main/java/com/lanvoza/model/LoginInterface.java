/*
 * One-method callback, refreshAfterLogin, that implementers use to refresh their own state.
 */
package com.lanvoza.model;

public interface LoginInterface
{
	void refreshAfterLogin();
}
