package forum;

/**
 * An action picked for a forum topic; ForumTopicsController.handleTopicAction carries it, with the
 * topic and the picked value, to the row it came from.
 */
public interface ForumTopicAction {
}
