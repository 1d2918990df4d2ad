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
  public short[] attrA;
  public short[] attrB;
  public short[] attrD;

  public UnitKind(String name, short[] iconIds, short[] attrA, short[] attrB, short[] attrD) {
    this.name = name;
    this.iconIds = iconIds;
    this.attrA = attrA;
    this.attrB = attrB;
    this.attrD = attrD;
  }
}
