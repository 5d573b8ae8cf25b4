/** The weapon rows whose bonus column 13 a level reset clears: the damage table itself. */
public interface GameData {
    short[][] itemStats = Assets.DamageTable;
}
