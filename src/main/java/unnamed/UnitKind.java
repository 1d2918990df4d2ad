package unnamed;

/**
 * Holds the definition of a unit kind, including its icon set.
 */
public final class UnitKind {
  public String name;
  /**
   * The battle screen reads iconIds[0] as the icon for a party slot.
   */
  public short[] iconIds;
  public short[] statuses;
  public short[] drops;
  public short[] skills;

  public UnitKind(String name, short[] iconIds, short[] statuses, short[] drops, short[] skills) {
    this.name = name;
    this.iconIds = iconIds;
    this.statuses = statuses;
    this.drops = drops;
    this.skills = skills;
  }
}
