package keystore;

/** A value SecureStore.read gives back (the tree names the type only; it reads none of its members). */
public interface StoredValue {
}
