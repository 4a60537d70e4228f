/**
 * The per-area tables shared by the game classes. Area, level and mini-game mode are the same
 * index (0 to 10).
 */
public interface AreaTable {

   /**
    * One row per area: [0] cells file and its graphics group, [1] second graphics group,
    * [2] mini-game cells file and its group, [3] background map, [4] HUD group of the level,
    * [5] mascot id, [6] sad-mascot id.
    */
   public static final int[][] areaFiles = {
      {100, 200, 300, 0, 400, 3100, 3101},
      {101, 201, 301, 1, 401, 3102, 3103},
      {102, 202, 302, 2, 402, 3104, 3105},
      {103, 203, 303, 3, 403, 3106, 3107},
      {104, 204, 304, 4, 404, 3108, 3109},
      {105, 205, 305, 5, 405, 3110, 3111},
      {106, 206, 306, 6, 406, 3112, 3113},
      {107, 207, 307, 7, 407, 3114, 3115},
      {108, 208, 308, 8, 408, 3116, 3117},
      {109, 209, 309, 9, 409, 3118, 3119},
      {110, 210, 310, 10, 410, 3120, 3121}
   };

   /** The points that end the mini game of each area. */
   public static final int[] goalCounts = {3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3};
}
