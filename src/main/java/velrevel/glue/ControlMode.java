package velrevel.glue;

/** How the director picks its target: AI follows detections, CRUISE sweeps across the panorama. */
public enum ControlMode {
    AI,
    CRUISE
}
