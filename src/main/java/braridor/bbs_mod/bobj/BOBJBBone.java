package braridor.bbs_mod.bobj;

import org.joml.Matrix4f;

/**
 * Per-bone data for the bendy-segments deformation.
 * One instance per bone, but only bones with {@link #segmente} &gt; 1 use it.
 */
public final class BOBJBBone
{
    /**
     * 1 means no segmentation, so aktiv() stays false whatever else is set.
     */
    public int segmente = 1;

    public float x;

    public float z;

    /**
     * Segment mapping mode, "STRAIGHT" by default.
     */
    public String mapping = "STRAIGHT";

    /**
     * Handle types for both ends, "AUTO" by default.
     */
    public String[] griffTyp = {"AUTO", "AUTO"};

    /**
     * Names of the handle bones for both ends, or null.
     */
    public String[] griff = {null, null};

    /**
     * Resolved handle bones for both ends, or null.
     */
    public BOBJBone[] griffKnochen = {null, null};

    /**
     * Per-component handle scale flags for both ends.
     */
    public boolean[][] griffSkala = {{false, false, false}, {false, false, false}};

    /**
     * Handle easing flags for both ends.
     */
    public boolean[] griffEase = {false, false};

    public boolean endrollAlsInroll;

    public boolean skaliertEasing;

    /* Rest values: easing, roll, curve and scale parameters */

    public float[] ruheEase = {0, 0};

    public float[] ruheRoll = {0, 0};

    public float[] ruheKurveIn = {0, 0}, ruheKurveOut = {0, 0};

    /**
     * Scale defaults are 1 so an untouched value leaves the segment unscaled.
     */
    public float[] ruheSkalaIn = {1, 1, 1}, ruheSkalaOut = {1, 1, 1};

    /* Pose values: easing, roll, curve and scale parameters */
    public float[] poseEase = {0, 0}, poseRoll = {0, 0};

    public float[] poseKurveIn = {0, 0}, poseKurveOut = {0, 0};

    public float[] poseSkalaIn = {1, 1, 1}, poseSkalaOut = {1, 1, 1};

    /**
     * Rest matrices of the segments.
     */
    public float[][] ruheMatrizen;

    /**
     * Pose matrices of the segments.
     */
    public float[][] poseMatrizen;

    /**
     * Deformation matrices of the segments.
     */
    public float[][] verformMatrizen;

    /**
     * Deformation matrices for the renderer.
     */
    public float[][] verformBBS;

    /**
     * Deformation matrices as JOML matrices.
     */
    public Matrix4f[] verformJoml;

    /**
     * Deformation transforms in dual quaternion form.
     */
    public Object[] dualQuats;

    /**
     * Points of the boundary planes between segments.
     */
    public float[][] grenzPunkt;

    /**
     * Normals of the boundary planes between segments.
     */
    public float[][] grenzNormale;

    /**
     * Offsets of the boundary planes.
     */
    public float[] grenzVersatz;

    /**
     * Depths of the boundary planes.
     */
    public float[] grenzTiefe;

    /**
     * Reciprocal of the curve length.
     */
    public float bogenLaengeKehrwert;

    /**
     * Deformation is active when there is more than one segment and the
     * deformation matrices have been computed.
     */
    public boolean aktiv()
    {
        // A segment count above 1 is not enough. Deformation only switches on once verformMatrizen
        // has been assigned.
        return this.segmente > 1 && this.verformMatrizen != null;
    }
}
