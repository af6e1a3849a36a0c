package collage;

/** Listens to a collage VideoPlayer (the tree names the type only; no callback of it is called). */
public interface PlayerListener {
}
