/*
 * Builds the same two-bone leg for each test, solves its chain from a JSON IK constraint and
 * optional JSON joint settings, and checks the pose. The cases cover a pole, a joint limit,
 * stretching, an unreachable target and an unevaluable driver.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * IK-Ketten des Rigs: ein Bein aus zwei Knochen der Laenge 1 entlang +Y, Knie leicht nach +Z
 * gebeugt, dazu freie Ziel- und Pol-Knochen.
 */
class RigIKTest
{
    /**
     * The leg is set up at rest and then posed: 'unten' is bent by 0.3 about X, and the free bones
     * are moved to the target and pole before the matrices are set up.
     */
    private static BOBJArmature bein(Vector3f ziel, Vector3f pol)
    {
        BOBJArmature arm = new BOBJArmature("bein");

        knochen(arm, "oben", "", 0F);
        knochen(arm, "unten", "oben", 1F);
        knochen(arm, "ziel", "", 0F);
        knochen(arm, "pol", "", 0F);
        arm.initArmature();
        arm.bones.get("unten").transform.rotate.x = 0.3F;
        arm.bones.get("ziel").transform.translate.set(ziel);
        arm.bones.get("pol").transform.translate.set(pol);
        arm.setupMatrices();

        return arm;
    }

    /**
     * Each bone has rest length 1 and a rest matrix moved y along Y, so 'unten' starts 1 above
     * 'oben'.
     */
    private static void knochen(BOBJArmature arm, String name, String parent, float y)
    {
        BOBJBone b = new BOBJBone(name);

        b.parent = parent;
        b.restLength = 1F;
        b.boneMat.translation(0F, y, 0F);
        arm.addBone(b);
    }

    /** Loest die Kette mit Spitze "unten" aus dem IK-Zwang und den Gelenken (JSON). */
    private static void loese(BOBJArmature arm, String ik, String gelenke)
    {
        ListType mechanik = new ListType();

        mechanik.add(DataToString.fromString(ik));

        // When there is no joint JSON, the joint map is null. The third argument is null in every
        // test here.
        RigIKKetten ketten = RigIKKetten.lesen(mechanik, gelenke == null ? null : (MapType) DataToString.fromString(gelenke), null);
        // The returned chain must run from the root: 'oben', then 'unten'.
        List<BOBJBone> kette = ketten.loese(arm, "unten", new RigTreiber(), RigRahmen.einheit());

        assertEquals(List.of(arm.bones.get("oben"), arm.bones.get("unten")), kette);
    }

    private static Vector3f spitze(BOBJArmature arm)
    {
        BOBJBone b = arm.bones.get("unten");

        // The tip is the bone's end, restLength along its local Y, taken through its posed matrix.
        return b.mat.transformPosition(new Vector3f(0F, b.restLength, 0F));
    }

    private static void nahe(Vector3f soll, Vector3f ist, float toleranz)
    {
        assertTrue(soll.distance(ist) < toleranz, "erwartet " + soll + ", ist " + ist);
    }

    @Test
    void spitzeErreichtZielUndPolBeugtKnieZumPol()
    {
        Vector3f ziel = new Vector3f(0.3F, 1.2F, 0.2F);
        BOBJArmature arm = bein(ziel, new Vector3f(0F, 1F, 5F));

        // The pole far out at z = 5 pulls the knee toward +Z. The target is about 1.25 from the
        // root, inside the reach of 2.
        loese(arm, "{\"typ\":\"IK\",\"bone\":\"unten\",\"ziel\":\"ziel\",\"kette\":2,\"pol\":\"pol\",\"pol_winkel\":-1.5707964}", null);

        nahe(ziel, spitze(arm), 1e-3F);
        /* ohne Pol laege das Knie auf der -Z-Seite */
        assertTrue(arm.bones.get("unten").mat.getTranslation(new Vector3f()).z > 0.2F);
    }

    @Test
    void gelenkGrenzeKlemmtDieKniebeuge()
    {
        // The target, about 0.58 from the root, needs a deep knee bend. Only X rotation is free on
        // 'unten', and it is limited to ±0.5.
        BOBJArmature arm = bein(new Vector3f(0F, 0.5F, 0.3F), new Vector3f());

        loese(arm, "{\"typ\":\"IK\",\"bone\":\"unten\",\"ziel\":\"ziel\",\"kette\":2}",
            "{\"unten\":{\"lock\":[false,true,true],\"grenze\":[true,false,false],\"min\":[-0.5,0,0],\"max\":[0.5,0,0]}}");

        Vector3f obenY = arm.bones.get("oben").mat.getColumn(1, new Vector3f()).normalize();
        Vector3f untenY = arm.bones.get("unten").mat.getColumn(1, new Vector3f()).normalize();

        // The angle between the two bones' Y axes lands exactly on the 0.5 rad limit.
        assertEquals(0.5F, obenY.angle(untenY), 1e-3F);
    }

    @Test
    void dehnungVerlaengertDieKetteBisZumZiel()
    {
        // The target at |(0, 2.6, 0.4)| ≈ 2.63 lies beyond the unstretched reach of 2, so only
        // stretching lets the tip get there.
        Vector3f ziel = new Vector3f(0F, 2.6F, 0.4F);
        BOBJArmature arm = bein(ziel, new Vector3f());

        loese(arm, "{\"typ\":\"IK\",\"bone\":\"unten\",\"ziel\":\"ziel\",\"kette\":2,\"dehnen\":true}",
            "{\"oben\":{\"stretch\":0.5},\"unten\":{\"stretch\":0.5}}");

        nahe(ziel, spitze(arm), 1e-3F);
    }

    @Test
    void unerreichbaresZielStrecktDieKetteZumNaechstenPunkt()
    {
        // |(1, 3, 1)| = √11 ≈ 3.32 exceeds the reach of 2, so the chain points straight at the
        // target. The tip ends at about (0.60, 1.81, 0.60).
        Vector3f ziel = new Vector3f(1F, 3F, 1F);
        BOBJArmature arm = bein(ziel, new Vector3f());

        loese(arm, "{\"typ\":\"IK\",\"bone\":\"unten\",\"ziel\":\"ziel\",\"kette\":2}", null);

        nahe(new Vector3f(ziel).normalize(2F), spitze(arm), 1e-2F);
    }

    @Test
    void unauswertbarerTreiberAufEnabledLaesstDieKetteAn()
    {
        Vector3f ziel = new Vector3f(0.3F, 1.2F, 0.2F);
        BOBJArmature arm = bein(ziel, new Vector3f());

        // A driver of unknown type on 'enabled' can't be evaluated, and the chain still solves.
        loese(arm, "{\"typ\":\"IK\",\"bone\":\"unten\",\"ziel\":\"ziel\",\"kette\":2,\"treiber_aus\":{\"typ\":\"UNBEKANNT\",\"feld\":\"enabled\"}}", null);

        nahe(ziel, spitze(arm), 1e-3F);
    }
}
