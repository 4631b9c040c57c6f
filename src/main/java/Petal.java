/**
 * conjunto de variables que definen un pétalo.
 */

public final class Petal
{

    /**
     * posición "x" del pétalo.
     */
    public int x;

    /**
     * posición "y" del pétalo.
     */
    public int y;

    /**
     * número del frame actual (para generar el aspecto, ya que éste variará durante su movimiento).
     */
    public int frame;

    /**
     * orientación del pétalo.
     */
    public int angle;

    /**
     * indica si el pétalo se verá horizontalmente volteado.
     */
    public boolean flipX;

    /**
     * indica si el pétalo se verá verticalmente volteado.
     */
    public boolean flipY;

    /**
     * indica si el pétalo es o no usado actualmente.
     */
    public boolean active;
}
