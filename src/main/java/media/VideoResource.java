package media;

/** The video a collage player shows (the tree names the type only; it reads none of its members). */
public interface VideoResource {
}
