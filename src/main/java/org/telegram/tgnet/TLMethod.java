package org.telegram.tgnet;

/** A request of the server API whose answer is an R (or an error). */
public abstract class TLMethod<R extends TLObject> extends TLObject {
}
