/**
 * Constant table of seven integer ids shared by implementing classes.
 */
interface SoftKeys {
   int[] ids = new int[]{0, 1, 2, 3, 4, 5, 51};
}
