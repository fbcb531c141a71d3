package phrases.statuts;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
