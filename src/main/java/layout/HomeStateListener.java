package layout;

/** Marks the home object that SplitLayout asks for the window insets of its slots. */
public interface HomeStateListener {
}
