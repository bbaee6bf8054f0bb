/*
 * Common state for addresses: an install id and an app. The fluent setters return the concrete
 * subclass type through an unchecked cast, so calls can be chained. Subclasses supply getType().
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.messaging.Address;
import galnofen.android.messaging.AddressType;

public abstract class BaseAddress<A extends BaseAddress> implements Address {

	protected String installId;
	protected App app;
	
	public BaseAddress(String installId, App app) {
		this.installId=installId;
		this.app=app;
	}

	public A setApp(App app) {
		this.app = app;
		// The cast is unchecked, so it is only sound when A is the subclass itself.
		return (A)this;
	}

	/**
	 * Protected, so only subclasses and same-package code, such as the factory and serializer, can
	 * change the install id.
	 */
	protected A setInstallId(String installId) {
		this.installId = installId;
		return (A)this;
	}

	public String getInstallId() {
		return installId;
	}

	public App getApp() {
		return app;
	}

	
	@Override
	public abstract AddressType getType();

}
