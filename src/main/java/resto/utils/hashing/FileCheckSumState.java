/*
 * Holds one file's comparison outcome: its path relative to the checked directory plus the
 * expected and actual hash strings, either of which may be absent. Instances are immutable and
 * render themselves for reports.
 */
package resto.utils.hashing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileCheckSumState {

  @NotNull
  private final String relativeFilePath;
  @Nullable
  private final String expectedHashSum; // may be null if file is added
  @Nullable
  private final String actualHashSum; // may be null if file is removed

  public FileCheckSumState(
          @NotNull String relativeFilePath,
          @Nullable String expectedHashSum,
          @Nullable String actualHashSum) {
    this.relativeFilePath = relativeFilePath;
    this.expectedHashSum = expectedHashSum;
    this.actualHashSum = actualHashSum;
  }

  @NotNull
  public String getRelativeFilePath() {
    return relativeFilePath;
  }

  @Nullable
  public String getExpectedHashSum() {
    return expectedHashSum;
  }

  @Nullable
  public String getActualHashSum() {
    return actualHashSum;
  }

  @NotNull
  public String formatDetails() {
    // With one side missing, only the present hash is shown, in the same "hash *path" shape that
    // writeSums emits. With both present, expected comes before actual, e.g. "aa bb *lib/x.jar".
    if (expectedHashSum == null) {
      return String.format("%s *%s", actualHashSum, relativeFilePath);
    } else if (actualHashSum == null) {
      return String.format("%s *%s", expectedHashSum, relativeFilePath);
    } else {
      return String.format("%s %s *%s", expectedHashSum, actualHashSum, relativeFilePath);
    }
  }

  @Override
  public String toString() {
    return String.format("%s{%s %s %s}",
            getClass().getSimpleName(), expectedHashSum, actualHashSum, relativeFilePath);
  }
}
