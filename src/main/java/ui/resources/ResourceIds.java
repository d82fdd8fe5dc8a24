/*
 * Holds fixed integer data for a UI resources package: many named int constants and a set of int
 * arrays, with no methods. The constants are compile-time constants, so javac copies their values
 * into any class that reads them, and a changed value is seen only after those classes are
 * recompiled. The arrays are built once, in the static initializer, when the class is first
 * initialized, and every reader then shares the same array objects. Nothing in this class links a
 * constant to an array; any pairing between them happens in code that reads both.
 */
package ui.resources;

/**
 * Declares no constructor, so Java supplies a public no-argument one; an instance carries no state
 * of its own, and every member is reached statically.
 */
public final class ResourceIds {
    /**
     * Values repeat across names: id_A2 and id_A4 are both 4, and id_A0 and id_F5 are both 27. The
     * constants therefore cannot serve as distinct keys across the class, and a switch over them
     * must not put two equal-valued names in one switch, or it will not compile.
     */
    public static final int id_A0 = 27;
    public static final int id_A2 = 4;
    public static final int id_A3 = 3;
    public static final int id_A4 = 4;
    public static final int id_A5 = 22;
    /**
     * Names sharing a digit suffix form runs that rise by one per letter: A0 = 27, B0 = 28, C0 =
     * 29 continue up to K0 = 37, and the lower-case run a0 = 1 to z0 = 26 leads into it. Changing
     * one member breaks the one-step spacing with its neighbours.
     */
    public static final int id_B0 = 28;
    public static final int id_B2 = 6;
    public static final int id_B3 = 4;
    public static final int id_B4 = 5;
    public static final int id_B5 = 23;
    public static final int id_C0 = 29;
    public static final int id_C2 = 7;
    public static final int id_C3 = 5;
    public static final int id_C4 = 6;
    public static final int id_C5 = 24;
    public static final int id_D0 = 30;
    /**
     * D1 = 0, E1 = 1, F1 = 2 form a short run that starts over at 0; the same restart at 0 recurs
     * for X1, Z1, b1, s1, w1 and y1, so a value of 0 alone does not tell these names apart.
     */
    public static final int id_D1 = 0;
    public static final int id_D2 = 8;
    /**
     * The suffix-3 run climbs from A3 = 3 by one per letter until it reaches R3 = 20; A3 through
     * R3 keep that one-step spacing.
     */
    public static final int id_D3 = 6;
    public static final int id_D4 = 7;
    public static final int id_D5 = 25;
    public static final int id_E0 = 31;
    public static final int id_E1 = 1;
    public static final int id_E2 = 9;
    public static final int id_E3 = 7;
    public static final int id_E5 = 26;
    public static final int id_F0 = 32;
    public static final int id_F1 = 2;
    public static final int id_F3 = 8;
    public static final int id_F5 = 27;
    public static final int id_G0 = 33;
    /**
     * G2 = 0 opens a run that goes up by one to P2 = 9, separate from A2 to E2 above, which starts
     * at 4 and skips 5 between A2 and B2.
     */
    public static final int id_G2 = 0;
    public static final int id_G3 = 9;
    public static final int id_G5 = 28;
    /**
     * The single-letter names from id_H to id_V take 0 through 14 in order, one step per letter,
     * e.g. id_L = 4 and id_V = 14.
     */
    public static final int id_H = 0;
    public static final int id_H0 = 34;
    public static final int id_H2 = 1;
    public static final int id_H3 = 10;
    public static final int id_H5 = 29;
    public static final int id_I = 1;
    public static final int id_I0 = 35;
    public static final int id_I2 = 2;
    public static final int id_I3 = 11;
    public static final int id_I5 = 30;
    public static final int id_J = 2;
    public static final int id_J0 = 36;
    public static final int id_J2 = 3;
    public static final int id_J3 = 12;
    public static final int id_J5 = 31;
    public static final int id_K = 3;
    public static final int id_K0 = 37;
    public static final int id_K2 = 4;
    public static final int id_K3 = 13;
    public static final int id_K5 = 32;
    public static final int id_L = 4;
    /**
     * The suffix-0 run jumps from K0 = 37 to L0 = 39; no name ending in 0 in this class holds 38,
     * while id_Q5 does.
     */
    public static final int id_L0 = 39;
    public static final int id_L2 = 5;
    public static final int id_L3 = 14;
    public static final int id_L5 = 33;
    public static final int id_M = 5;
    public static final int id_M0 = 40;
    public static final int id_M2 = 6;
    public static final int id_M3 = 15;
    public static final int id_M5 = 34;
    public static final int id_N = 6;
    public static final int id_N0 = 41;
    public static final int id_N2 = 7;
    public static final int id_N3 = 16;
    public static final int id_N5 = 35;
    public static final int id_O = 7;
    public static final int id_O2 = 8;
    public static final int id_O3 = 17;
    /**
     * O4 = 0 opens a run up to Y4 = 10, but Z4 below holds 12, so 11 has no suffix-4 name in that
     * run.
     */
    public static final int id_O4 = 0;
    public static final int id_O5 = 36;
    public static final int id_P = 8;
    /**
     * P0 = 0 to V0 = 6 is a second suffix-0 run restarting at 0, overlapping the values a0 to f0
     * use; for example id_Q0 and id_a0 are both 1.
     */
    public static final int id_P0 = 0;
    public static final int id_P2 = 9;
    public static final int id_P3 = 18;
    public static final int id_P4 = 1;
    public static final int id_P5 = 37;
    public static final int id_Q = 9;
    public static final int id_Q0 = 1;
    public static final int id_Q3 = 19;
    public static final int id_Q4 = 2;
    public static final int id_Q5 = 38;
    public static final int id_R = 10;
    public static final int id_R0 = 2;
    public static final int id_R3 = 20;
    public static final int id_R4 = 3;
    public static final int id_R5 = 39;
    public static final int id_S = 11;
    public static final int id_S0 = 3;
    public static final int id_S2 = 0;
    public static final int id_S4 = 4;
    public static final int id_S5 = 40;
    public static final int id_T = 12;
    public static final int id_T0 = 4;
    public static final int id_T2 = 1;
    public static final int id_T4 = 5;
    public static final int id_T5 = 41;
    public static final int id_U = 13;
    public static final int id_U0 = 5;
    public static final int id_U4 = 6;
    public static final int id_U5 = 42;
    public static final int id_V = 14;
    public static final int id_V0 = 6;
    public static final int id_V2 = 0;
    public static final int id_V4 = 7;
    public static final int id_V5 = 43;
    public static final int id_W2 = 1;
    public static final int id_W4 = 8;
    public static final int id_W5 = 44;
    public static final int id_X1 = 0;
    public static final int id_X4 = 9;
    public static final int id_X5 = 45;
    /**
     * Y0 = 0 and Z0 = 1, and a0 is 1 as well, so Z0 and a0 are equal. In the same way Z2 and a2
     * are both 1.
     */
    public static final int id_Y0 = 0;
    public static final int id_Y2 = 0;
    public static final int id_Y3 = 0;
    public static final int id_Y4 = 10;
    public static final int id_Y5 = 46;
    public static final int id_Z = 0;
    public static final int id_Z0 = 1;
    public static final int id_Z1 = 0;
    public static final int id_Z2 = 1;
    public static final int id_Z4 = 12;
    public static final int id_Z5 = 47;
    public static final int id_a0 = 1;
    public static final int id_a2 = 1;
    /**
     * id_a5 is 14 while the lower-case suffix-5 run below starts over: c5 and e5 are both 0, f5 =
     * 1, and the run climbs to z5 = 21. It then continues through A5 = 22 up to Z5 = 47.
     */
    public static final int id_a5 = 14;
    /**
     * a6 = 48 carries on from Z5 = 47, so the suffix-5 and suffix-6 names form one unbroken
     * sequence up to e6 = 52.
     */
    public static final int id_a6 = 48;
    public static final int id_b0 = 2;
    public static final int id_b1 = 0;
    public static final int id_b2 = 2;
    public static final int id_b3 = 0;
    public static final int id_b6 = 49;
    public static final int id_c0 = 3;
    public static final int id_c1 = 1;
    public static final int id_c2 = 3;
    public static final int id_c3 = 1;
    public static final int id_c5 = 0;
    public static final int id_c6 = 50;
    public static final int id_d0 = 4;
    public static final int id_d1 = 2;
    public static final int id_d2 = 4;
    public static final int id_d3 = 2;
    public static final int id_d4 = 0;
    public static final int id_d6 = 51;
    public static final int id_e0 = 5;
    public static final int id_e2 = 5;
    public static final int id_e5 = 0;
    public static final int id_e6 = 52;
    public static final int id_f0 = 6;
    public static final int id_f2 = 6;
    public static final int id_f3 = 0;
    public static final int id_f4 = 0;
    public static final int id_f5 = 1;
    /**
     * f6 jumps to 55 after e6 = 52, so 53 and 54 hold no suffix-6 name; the run then resumes one
     * step per letter to m6 = 62.
     */
    public static final int id_f6 = 55;
    public static final int id_g0 = 7;
    public static final int id_g2 = 7;
    public static final int id_g3 = 1;
    public static final int id_g5 = 2;
    public static final int id_g6 = 56;
    public static final int id_h0 = 8;
    public static final int id_h2 = 8;
    public static final int id_h3 = 2;
    public static final int id_h5 = 3;
    public static final int id_h6 = 57;
    public static final int id_i0 = 9;
    public static final int id_i2 = 9;
    public static final int id_i4 = 0;
    public static final int id_i5 = 4;
    public static final int id_i6 = 58;
    public static final int id_j0 = 10;
    public static final int id_j2 = 10;
    public static final int id_j4 = 1;
    public static final int id_j5 = 5;
    public static final int id_j6 = 59;
    public static final int id_k0 = 11;
    public static final int id_k2 = 11;
    public static final int id_k3 = 0;
    public static final int id_k4 = 2;
    public static final int id_k5 = 6;
    public static final int id_k6 = 60;
    /**
     * The single lower-case names id_l to id_s take 0 to 7 in order, and id_v and id_w take 0 and
     * 1, restarting the count.
     */
    public static final int id_l = 0;
    public static final int id_l0 = 12;
    public static final int id_l2 = 12;
    public static final int id_l4 = 3;
    public static final int id_l5 = 7;
    public static final int id_l6 = 61;
    public static final int id_m = 1;
    public static final int id_m0 = 13;
    public static final int id_m2 = 13;
    public static final int id_m4 = 4;
    public static final int id_m5 = 8;
    public static final int id_m6 = 62;
    public static final int id_n = 2;
    public static final int id_n0 = 14;
    public static final int id_n2 = 14;
    public static final int id_n4 = 5;
    public static final int id_n5 = 9;
    public static final int id_o = 3;
    public static final int id_o0 = 15;
    public static final int id_o2 = 15;
    public static final int id_o4 = 6;
    public static final int id_o5 = 10;
    /**
     * o6 = 0, p6 = 1 and q6 = 2 start a new run at 0, apart from the suffix-6 run that reaches 62
     * at m6.
     */
    public static final int id_o6 = 0;
    public static final int id_p = 4;
    public static final int id_p0 = 16;
    public static final int id_p2 = 16;
    public static final int id_p4 = 7;
    public static final int id_p5 = 11;
    public static final int id_p6 = 1;
    public static final int id_q = 5;
    public static final int id_q0 = 17;
    /**
     * The lower-case suffix-2 run climbs from a2 = 1 to p2 = 16, then jumps to q2 = 19 and r2 =
     * 20, so 17 and 18 have no name in that run.
     */
    public static final int id_q2 = 19;
    public static final int id_q4 = 8;
    public static final int id_q5 = 12;
    public static final int id_q6 = 2;
    public static final int id_r = 6;
    public static final int id_r0 = 18;
    public static final int id_r2 = 20;
    public static final int id_r4 = 9;
    public static final int id_r5 = 13;
    public static final int id_s = 7;
    public static final int id_s0 = 19;
    public static final int id_s1 = 0;
    public static final int id_s5 = 14;
    public static final int id_t0 = 20;
    public static final int id_t1 = 1;
    public static final int id_t2 = 0;
    public static final int id_t5 = 15;
    public static final int id_u0 = 21;
    public static final int id_u2 = 1;
    public static final int id_u5 = 16;
    public static final int id_v = 0;
    public static final int id_v0 = 22;
    public static final int id_v2 = 2;
    public static final int id_v5 = 17;
    public static final int id_w = 1;
    public static final int id_w0 = 23;
    public static final int id_w1 = 0;
    /**
     * w4 through z4 hold 0 to 3, restarting the count that i4 to r4 used for 0 to 9; d4 and f4 are
     * also 0.
     */
    public static final int id_w4 = 0;
    public static final int id_w5 = 18;
    public static final int id_x0 = 24;
    public static final int id_x2 = 1;
    public static final int id_x3 = 0;
    public static final int id_x4 = 1;
    public static final int id_x5 = 19;
    public static final int id_y0 = 25;
    public static final int id_y1 = 0;
    public static final int id_y2 = 2;
    public static final int id_y3 = 1;
    public static final int id_y4 = 2;
    public static final int id_y5 = 20;
    public static final int id_z0 = 26;
    public static final int id_z1 = 1;
    public static final int id_z2 = 3;
    public static final int id_z3 = 2;
    public static final int id_z4 = 3;
    public static final int id_z5 = 21;
    /**
     * Each array field is a blank static final, so the static block below must assign it exactly
     * once. A missing or doubled assignment is a compile error. Only the reference is final:
     * writing to an element changes it for every reader of the shared array.
     */
    public static final int[] styleable_a;
    public static final int[] styleable_b;
    public static final int[] styleable_c;
    public static final int[] styleable_d;
    public static final int[] styleable_e;
    public static final int[] styleable_f;
    public static final int[] styleable_g;
    public static final int[] styleable_h;
    public static final int[] styleable_i;
    public static final int[] styleable_j;
    public static final int[] styleable_k;
    public static final int[] styleable_t;
    public static final int[] styleable_u;
    public static final int[] styleable_x;
    public static final int[] styleable_y;
    public static final int[] styleable_z;
    public static final int[] styleable_A;
    public static final int[] styleable_B;
    public static final int[] styleable_C;
    public static final int[] styleable_D;
    public static final int[] styleable_E;
    public static final int[] styleable_F;
    public static final int[] styleable_G;
    public static final int[] styleable_W;
    public static final int[] styleable_X;
    public static final int[] styleable_Y;
    public static final int[] styleable_O0;
    public static final int[] styleable_W0;
    public static final int[] styleable_X0;
    public static final int[] styleable_a1;
    public static final int[] styleable_e1;
    public static final int[] styleable_f1;
    public static final int[] styleable_g1;
    public static final int[] styleable_h1;
    public static final int[] styleable_i1;
    public static final int[] styleable_j1;
    public static final int[] styleable_k1;
    public static final int[] styleable_l1;
    public static final int[] styleable_m1;
    public static final int[] styleable_n1;
    public static final int[] styleable_o1;
    public static final int[] styleable_p1;
    public static final int[] styleable_q1;
    public static final int[] styleable_r1;
    public static final int[] styleable_u1;
    public static final int[] styleable_v1;
    public static final int[] styleable_x1;
    public static final int[] styleable_A1;
    public static final int[] styleable_B1;
    public static final int[] styleable_C1;
    public static final int[] styleable_G1;
    public static final int[] styleable_H1;
    public static final int[] styleable_I1;
    public static final int[] styleable_J1;
    public static final int[] styleable_K1;
    public static final int[] styleable_L1;
    public static final int[] styleable_M1;
    public static final int[] styleable_N1;
    public static final int[] styleable_O1;
    public static final int[] styleable_P1;
    public static final int[] styleable_Q1;
    public static final int[] styleable_R1;
    public static final int[] styleable_S1;
    public static final int[] styleable_T1;
    public static final int[] styleable_U1;
    public static final int[] styleable_V1;
    public static final int[] styleable_W1;
    public static final int[] styleable_Y1;
    public static final int[] styleable_s2;
    public static final int[] styleable_w2;
    public static final int[] styleable_F2;
    public static final int[] styleable_Q2;
    public static final int[] styleable_R2;
    public static final int[] styleable_U2;
    public static final int[] styleable_X2;
    public static final int[] styleable_a3;
    public static final int[] styleable_e3;
    public static final int[] styleable_i3;
    public static final int[] styleable_j3;
    public static final int[] styleable_l3;
    public static final int[] styleable_m3;
    public static final int[] styleable_n3;
    public static final int[] styleable_o3;
    public static final int[] styleable_p3;
    public static final int[] styleable_q3;
    public static final int[] styleable_r3;
    public static final int[] styleable_s3;
    public static final int[] styleable_t3;
    public static final int[] styleable_u3;
    public static final int[] styleable_v3;
    public static final int[] styleable_w3;
    public static final int[] styleable_S3;
    public static final int[] styleable_T3;
    public static final int[] styleable_U3;
    public static final int[] styleable_V3;
    public static final int[] styleable_W3;
    public static final int[] styleable_X3;
    public static final int[] styleable_Z3;
    public static final int[] styleable_a4;
    public static final int[] styleable_b4;
    public static final int[] styleable_c4;
    public static final int[] styleable_e4;
    public static final int[] styleable_g4;
    public static final int[] styleable_h4;
    public static final int[] styleable_s4;
    public static final int[] styleable_t4;
    public static final int[] styleable_u4;
    public static final int[] styleable_v4;
    public static final int[] styleable_E4;
    public static final int[] styleable_F4;
    public static final int[] styleable_G4;
    public static final int[] styleable_H4;
    public static final int[] styleable_I4;
    public static final int[] styleable_J4;
    public static final int[] styleable_K4;
    public static final int[] styleable_L4;
    public static final int[] styleable_M4;
    public static final int[] styleable_N4;
    public static final int[] styleable_b5;
    public static final int[] styleable_d5;
    public static final int[] styleable_n6;
    public static final int[] styleable_r6;
    public static final int[] styleable_s6;
    public static final int[] styleable_t6;
    public static final int[] styleable_u6;
    public static final int[] styleable_v6;
    public static final int[] styleable_w6;
    public static final int[] styleable_x6;
    public static final int[] styleable_y6;
    public static final int[] styleable_z6;

    static {
        // Each assignment builds a new array from its literal. Two arrays with equal contents are
        // still distinct objects, so == between them is false and only Arrays.equals compares
        // contents. styleable_a holds 29 values, so positions 0 to 28 are in range.
        styleable_a = new int[]{2130903101, 2130903108, 2130903109, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259, 2130903298, 2130903315, 2130903316, 2130903340, 2130903425, 2130903432, 2130903440, 2130903441, 2130903444, 2130903455, 2130903473, 2130903583, 2130903663, 2130903710, 2130903717, 2130903718, 2130903807, 2130903810, 2130903901, 2130903911};
        // styleable_b and styleable_c hold one value each, so index 0 is their only valid
        // position; any other index throws ArrayIndexOutOfBoundsException.
        styleable_b = new int[]{16842931};
        styleable_c = new int[]{16843071};
        // styleable_d has length 0: every index into it throws, and a loop over it runs zero
        // times.
        styleable_d = new int[0];
        // styleable_e has 6 entries, and its first two, 2130903101 and 2130903108, are also the
        // first two of styleable_a.
        styleable_e = new int[]{2130903101, 2130903108, 2130903216, 2130903425, 2130903810, 2130903911};
        // styleable_f has 2 entries and styleable_g has 8. Position 7 in styleable_g is the last
        // valid index.
        styleable_f = new int[]{2130903360, 2130903461};
        styleable_g = new int[]{16842994, 2130903157, 2130903158, 2130903572, 2130903573, 2130903659, 2130903767, 2130903773};
        // styleable_h holds the same six values, in the same order, as styleable_G4 further down.
        // The two are separate arrays, so writing to one does not change the other.
        styleable_h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // styleable_i and styleable_j both contain 16843161, at index 1 in i and index 0 in j;
        // styleable_H4 holds only that value.
        styleable_i = new int[]{16842960, 16843161};
        styleable_j = new int[]{16843161, 16843849, 16843850, 16843851};
        // styleable_k has 8 entries; its value 2130903340 recurs in many later arrays, such as
        // styleable_a, E, u1, Y1, q1, u3, w3 and v4.
        styleable_k = new int[]{16842964, 16843919, 16844096, 2130903340, 2130903361, 2130903562, 2130903563, 2130903801};
        // styleable_t has 4, styleable_u 2, styleable_x 4 and styleable_y 4 entries; each keeps
        // its values in rising order.
        styleable_t = new int[]{2130903795, 2130903796, 2130903798, 2130903799};
        styleable_u = new int[]{2130903560, 2130903561};
        styleable_x = new int[]{16843033, 2130903786, 2130903899, 2130903900};
        styleable_y = new int[]{16843074, 2130903895, 2130903896, 2130903897};
        // styleable_z has 7 entries, so valid positions run 0 to 6.
        styleable_z = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // styleable_A has 21 entries; its last four, 2130903385 excluded, include 2130903407,
        // 2130903415, 2130903851 and 2130903879, which also close styleable_N4.
        styleable_A = new int[]{16842804, 2130903094, 2130903095, 2130903096, 2130903097, 2130903098, 2130903324, 2130903325, 2130903326, 2130903327, 2130903329, 2130903330, 2130903331, 2130903332, 2130903385, 2130903407, 2130903415, 2130903496, 2130903565, 2130903851, 2130903879};
        // styleable_B is the longest literal in this group; like the others, its values are
        // written in rising order, so code that searches it with Arrays.binarySearch depends on
        // that order being kept when entries are added.
        styleable_B = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903074, 2130903077, 2130903078, 2130903079, 2130903080, 2130903093, 2130903132, 2130903150, 2130903151, 2130903152, 2130903153, 2130903154, 2130903159, 2130903160, 2130903172, 2130903181, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228, 2130903229, 2130903230, 2130903237, 2130903238, 2130903244, 2130903269, 2130903312, 2130903313, 2130903314, 2130903317, 2130903319, 2130903334, 2130903335, 2130903337, 2130903338, 2130903339, 2130903440, 2130903453, 2130903568, 2130903569, 2130903570, 2130903571, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581, 2130903582, 2130903685, 2130903686, 2130903687, 2130903709, 2130903711, 2130903721, 2130903723, 2130903724, 2130903725, 2130903749, 2130903750, 2130903751, 2130903752, 2130903783, 2130903784, 2130903818, 2130903862, 2130903864, 2130903865, 2130903866, 2130903868, 2130903869, 2130903870, 2130903871, 2130903874, 2130903875, 2130903913, 2130903914, 2130903915, 2130903916, 2130903948, 2130903957, 2130903958, 2130903959, 2130903960, 2130903961, 2130903962, 2130903963, 2130903964, 2130903965, 2130903966};
        // styleable_C has 7 entries and styleable_D has 9.
        styleable_C = new int[]{2130903102, 2130903112, 2130903114, 2130903442, 2130903616, 2130903668, 2130903947};
        styleable_D = new int[]{16843065, 2130903430, 2130903456, 2130903628, 2130903760, 2130903762, 2130903924, 2130903927, 2130903929};
        // styleable_E has 11 entries and ends with 2130903679, 2130903681, 2130903682, the same
        // three values that make up all of styleable_J1.
        styleable_E = new int[]{2130903110, 2130903340, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130903433, 2130903679, 2130903681, 2130903682};
        // styleable_F holds a single value, so only index 0 is valid.
        styleable_F = new int[]{2130903468};
        // styleable_G has 16 entries; 2130903679, 2130903681 and 2130903682 appear here too, at
        // positions 11, 12 and 13, followed by 2130903755 and 2130903758.
        styleable_G = new int[]{16843840, 2130903110, 2130903122, 2130903123, 2130903124, 2130903125, 2130903126, 2130903128, 2130903129, 2130903130, 2130903420, 2130903679, 2130903681, 2130903682, 2130903755, 2130903758};
        // styleable_W holds one value. styleable_X below has 13 entries, and its first value
        // matches the single value of styleable_c.
        styleable_W = new int[]{2130903081};
        styleable_X = new int[]{16843071, 16843072, 2130903163, 2130903164, 2130903165, 2130903167, 2130903168, 2130903169, 2130903260, 2130903261, 2130903263, 2130903264, 2130903266};
        // styleable_Y has 42 entries and, like G, u1, Y1, Q2, w3, s4 and d5, contains the pair
        // 2130903755 and 2130903758 that alone make up styleable_X2.
        styleable_Y = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903175, 2130903176, 2130903179, 2130903180, 2130903182, 2130903183, 2130903184, 2130903186, 2130903187, 2130903188, 2130903189, 2130903190, 2130903191, 2130903192, 2130903197, 2130903198, 2130903199, 2130903201, 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903352, 2130903431, 2130903445, 2130903449, 2130903735, 2130903755, 2130903758, 2130903764, 2130903876, 2130903880};
        // styleable_O0 has 7 entries; its values 2130903753 and 2130903775 also appear in
        // styleable_s2.
        styleable_O0 = new int[]{2130903174, 2130903193, 2130903194, 2130903195, 2130903753, 2130903774, 2130903775};
        styleable_W0 = new int[]{2130903457, 2130903459, 2130903460};
        styleable_X0 = new int[]{2130903205, 2130903208};
        // styleable_a1 has 3 entries; its middle value 2130903608 is the sole value of
        // styleable_X3.
        styleable_a1 = new int[]{2130903206, 2130903608, 2130903754};
        // styleable_e1 has 17 entries, with 2130903363 through 2130903369 as an unbroken run of
        // seven at positions 3 to 9.
        styleable_e1 = new int[]{2130903220, 2130903221, 2130903267, 2130903363, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368, 2130903369, 2130903619, 2130903739, 2130903741, 2130903802, 2130903901, 2130903902, 2130903912};
        styleable_f1 = new int[]{2130903504, 2130903505};
        // styleable_g1 has 3 entries and styleable_h1 has 4.
        styleable_g1 = new int[]{16843173, 16843551, 2130903082};
        styleable_h1 = new int[]{16843015, 2130903155, 2130903161, 2130903162};
        // styleable_i1 and styleable_l1 share most of their values. styleable_l1 adds 16843189,
        // 16843190 and 2130903311, and only styleable_i1 ends with 2130903949, so an index valid
        // in one does not pick the same value in the other.
        styleable_i1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903085, 2130903117, 2130903118, 2130903119, 2130903171, 2130903249, 2130903250, 2130903323, 2130903387, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398, 2130903399, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903653, 2130903654, 2130903693, 2130903700, 2130903933, 2130903935, 2130903949};
        // styleable_j1 shares the long 2130903506 to 2130903556 run with i1, l1 and P1, but its
        // lead values differ, so positions do not line up across these arrays.
        styleable_j1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130903117, 2130903118, 2130903119, 2130903171, 2130903246, 2130903249, 2130903250, 2130903387, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398, 2130903399, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903498, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903559};
        // styleable_k1 and styleable_m1 hold 2 values each.
        styleable_k1 = new int[]{2130903252, 2130903704};
        styleable_l1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903085, 2130903117, 2130903118, 2130903119, 2130903171, 2130903249, 2130903250, 2130903311, 2130903323, 2130903387, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398, 2130903399, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903653, 2130903654, 2130903693, 2130903700, 2130903933, 2130903935};
        styleable_m1 = new int[]{2130903492, 2130903800};
        // styleable_n1 has 7 entries and starts with 16842931, the sole value of styleable_b.
        styleable_n1 = new int[]{16842931, 2130903501, 2130903502, 2130903503, 2130903548, 2130903557, 2130903558};
        // styleable_o1 has 9 entries, styleable_p1 8 and styleable_q1 6.
        styleable_o1 = new int[]{2130903092, 2130903292, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297, 2130903299, 2130903300};
        styleable_p1 = new int[]{2130903090, 2130903091, 2130903115, 2130903223, 2130903328, 2130903419, 2130903782, 2130903883};
        styleable_q1 = new int[]{2130903219, 2130903340, 2130903370, 2130903431, 2130903764, 2130903771};
        // styleable_r1 holds 2130903120 and 2130903121, and styleable_v1 holds only 2130903120, so
        // they agree at index 0.
        styleable_r1 = new int[]{2130903120, 2130903121};
        // styleable_u1 has 17 entries, so valid positions run 0 to 16.
        styleable_u1 = new int[]{16842766, 2130903110, 2130903111, 2130903131, 2130903340, 2130903352, 2130903377, 2130903378, 2130903431, 2130903443, 2130903618, 2130903716, 2130903735, 2130903755, 2130903758, 2130903764, 2130903942};
        styleable_v1 = new int[]{2130903120};
        // styleable_x1 has 2, styleable_A1 6, styleable_B1 10 and styleable_C1 3 entries.
        styleable_x1 = new int[]{2130903482, 2130903566};
        // styleable_A1 is the unbroken run 2130903408 to 2130903413.
        styleable_A1 = new int[]{2130903408, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413};
        styleable_B1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903406, 2130903414, 2130903415, 2130903416, 2130903940};
        styleable_C1 = new int[]{16843017, 16843264, 2130903417};
        // styleable_G1 has 12 entries and styleable_H1 2; H1's first value, 16843173, is also the
        // first of styleable_g1.
        styleable_G1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        styleable_H1 = new int[]{16843173, 16844052};
        // styleable_I1 has 9 entries.
        styleable_I1 = new int[]{2130903084, 2130903148, 2130903268, 2130903289, 2130903677, 2130903736, 2130903737, 2130903738, 2130903951};
        styleable_J1 = new int[]{2130903679, 2130903681, 2130903682};
        // styleable_K1 has 18 entries; dropping its first value, 16843551, leaves its next eleven
        // values, which are exactly styleable_t6.
        styleable_K1 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903291, 2130903418, 2130903653, 2130903655, 2130903933, 2130903935};
        // styleable_L1 and styleable_N1 both have 20 entries and agree except near the end: L1
        // holds 2130903956 but not 2130903952, while N1 holds 2130903952 but not 2130903956. The
        // same index can therefore give different values from the two.
        styleable_L1 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903291, 2130903418, 2130903653, 2130903655, 2130903933, 2130903935, 2130903953, 2130903954, 2130903955, 2130903956};
        // styleable_M1 has 12 entries and styleable_O1 has 10.
        styleable_M1 = new int[]{2130903291, 2130903323, 2130903418, 2130903490, 2130903655, 2130903693, 2130903695, 2130903696, 2130903697, 2130903698, 2130903776, 2130903933};
        styleable_N1 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903291, 2130903418, 2130903653, 2130903655, 2130903933, 2130903935, 2130903952, 2130903953, 2130903954, 2130903955};
        styleable_O1 = new int[]{2130903418, 2130903655, 2130903656, 2130903657, 2130903670, 2130903672, 2130903673, 2130903937, 2130903938, 2130903939};
        // styleable_P1 shares the 2130903506 run with i1, j1 and l1, but it skips 2130903537,
        // which those three contain, so positions after that point shift by one relative to them.
        styleable_P1 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130903117, 2130903118, 2130903119, 2130903171, 2130903249, 2130903250, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903617, 2130903621, 2130903627, 2130903631};
        // styleable_Q1 has 9, styleable_R1 4, styleable_S1 2 and styleable_T1 2 entries.
        styleable_Q1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903316, 2130903318, 2130903622, 2130903763};
        styleable_R1 = new int[]{16842931, 16842996, 16842997, 16843137};
        styleable_S1 = new int[]{2130903454, 2130903458};
        styleable_T1 = new int[]{16843436, 16843437};
        // styleable_U1 is the run 2130903103 to 2130903106, and styleable_V1 is the run 2130903585
        // to 2130903589.
        styleable_U1 = new int[]{2130903103, 2130903104, 2130903105, 2130903106};
        styleable_V1 = new int[]{2130903585, 2130903586, 2130903587, 2130903588, 2130903589};
        // styleable_W1 holds one value, which is also index 2 of styleable_g4.
        styleable_W1 = new int[]{16843296};
        // styleable_Y1 has 21 entries, so valid positions run 0 to 20.
        styleable_Y1 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903110, 2130903111, 2130903277, 2130903340, 2130903444, 2130903446, 2130903447, 2130903448, 2130903450, 2130903451, 2130903735, 2130903755, 2130903758, 2130903803, 2130903804};
        // styleable_s2 has 3, styleable_w2 10, styleable_F2 10 and styleable_Q2 12 entries.
        styleable_s2 = new int[]{2130903173, 2130903753, 2130903775};
        styleable_w2 = new int[]{16843277, 2130903301, 2130903302, 2130903303, 2130903304, 2130903667, 2130903722, 2130903967, 2130903968, 2130903969};
        styleable_F2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903466, 2130903475, 2130903476, 2130903483, 2130903484, 2130903488};
        styleable_Q2 = new int[]{16843237, 2130903166, 2130903175, 2130903177, 2130903178, 2130903179, 2130903735, 2130903755, 2130903758, 2130903797, 2130903803, 2130903804};
        // styleable_R2 and styleable_U2 hold identical values in identical order, yet are separate
        // arrays; their second value is the sole value of styleable_K4.
        styleable_R2 = new int[]{2130903161, 2130903943};
        styleable_U2 = new int[]{2130903161, 2130903943};
        // styleable_X2 holds just the pair 2130903755 and 2130903758 that recurs across many
        // longer arrays here.
        styleable_X2 = new int[]{2130903755, 2130903758};
        // styleable_a3 and styleable_e3 have 3 entries each and differ only at index 0.
        styleable_a3 = new int[]{16843958, 16844159, 2130903565};
        styleable_e3 = new int[]{16842804, 16844159, 2130903565};
        // styleable_i3 has 2 entries and styleable_j3 has 1.
        styleable_i3 = new int[]{2130903207, 2130903491};
        styleable_j3 = new int[]{2130903662};
        // styleable_l3 has 6 entries and styleable_m3 has 23, so index 22 is m3's last valid
        // position.
        styleable_l3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        styleable_m3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903073, 2130903083, 2130903253, 2130903450, 2130903451, 2130903669, 2130903761, 2130903918};
        // styleable_n3 has 9 entries, and styleable_o3 is the unbroken run 2130903632 to
        // 2130903637.
        styleable_n3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903715, 2130903805};
        styleable_o3 = new int[]{2130903632, 2130903633, 2130903634, 2130903635, 2130903636, 2130903637};
        // styleable_p3 and styleable_r3 have 6 entries each, and styleable_q3 has 2.
        styleable_p3 = new int[]{2130903085, 2130903323, 2130903652, 2130903654, 2130903693, 2130903933};
        styleable_q3 = new int[]{2130903671, 2130903674};
        styleable_r3 = new int[]{2130903088, 2130903290, 2130903498, 2130903638, 2130903653, 2130903765};
        // styleable_s3 has 2 entries, and styleable_t3 is the run 2130903848 to 2130903850.
        styleable_s3 = new int[]{2130903305, 2130903499};
        styleable_t3 = new int[]{2130903848, 2130903849, 2130903850};
        // styleable_u3 has 11 entries and styleable_v3 2; both contain 2130903623 or 2130903424,
        // and each of those values also appears in styleable_w3.
        styleable_u3 = new int[]{2130903110, 2130903340, 2130903465, 2130903470, 2130903471, 2130903474, 2130903486, 2130903487, 2130903488, 2130903495, 2130903623};
        styleable_v3 = new int[]{2130903424, 2130903624};
        // styleable_w3 has 23 entries, so valid positions run 0 to 22.
        styleable_w3 = new int[]{16842964, 16842973, 16843039, 2130903340, 2130903424, 2130903465, 2130903467, 2130903469, 2130903470, 2130903471, 2130903472, 2130903475, 2130903476, 2130903477, 2130903478, 2130903479, 2130903480, 2130903481, 2130903485, 2130903488, 2130903623, 2130903755, 2130903758};
        // styleable_S3 has 2 entries and styleable_T3 12.
        styleable_S3 = new int[]{2130903204, 2130903847};
        styleable_T3 = new int[]{2130903320, 2130903321, 2130903322, 2130903564, 2130903613, 2130903620, 2130903658, 2130903666, 2130903675, 2130903919, 2130903920, 2130903921};
        // styleable_U3 has 3 entries, and styleable_V3 holds one.
        styleable_U3 = new int[]{16843126, 16843465, 2130903676};
        styleable_V3 = new int[]{2130903794};
        // styleable_W3 has 5 entries, and styleable_X3 holds one value, also found in
        // styleable_a1.
        styleable_W3 = new int[]{16842972, 16843551, 2130903537, 2130903653, 2130903949};
        styleable_X3 = new int[]{2130903608};
        // styleable_Z3 and styleable_a4 hold 2 entries each.
        styleable_Z3 = new int[]{2130903629, 2130903946};
        styleable_a4 = new int[]{2130903678, 2130903684};
        // styleable_b4 has 12 entries; 2130903379 to 2130903383 appear as a run of five at
        // positions 3 to 7.
        styleable_b4 = new int[]{16842948, 16842987, 16842993, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903500, 2130903733, 2130903781, 2130903787};
        // styleable_c4 and styleable_e4 hold one value each, so only index 0 is valid.
        styleable_c4 = new int[]{2130903462};
        styleable_e4 = new int[]{2130903127};
        // styleable_g4 has 17 entries, and styleable_h4 has 10.
        styleable_g4 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903209, 2130903245, 2130903306, 2130903421, 2130903452, 2130903497, 2130903719, 2130903720, 2130903747, 2130903748, 2130903806, 2130903814, 2130903950};
        styleable_h4 = new int[]{2130903272, 2130903273, 2130903274, 2130903275, 2130903276, 2130903278, 2130903279, 2130903280, 2130903281, 2130903282};
        // styleable_s4 has 11 entries and shares 2130903260, 2130903261, 2130903263, 2130903264
        // and 2130903266 with styleable_X. It also holds 2130903262 and 2130903265, which X does
        // not, so equal indexes do not match between them.
        styleable_s4 = new int[]{2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266, 2130903755, 2130903758, 2130903803, 2130903804};
        // styleable_t4 has 22 entries, and styleable_u4 has 3.
        styleable_t4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130903422, 2130903423, 2130903493, 2130903494, 2130903884, 2130903885, 2130903886, 2130903887, 2130903888, 2130903892, 2130903893, 2130903894, 2130903898, 2130903924, 2130903925, 2130903926, 2130903928};
        styleable_u4 = new int[]{2130903778, 2130903779, 2130903780};
        // styleable_v4 has 8 entries and styleable_E4 has 5.
        styleable_v4 = new int[]{16843039, 2130903072, 2130903086, 2130903107, 2130903110, 2130903111, 2130903340, 2130903614};
        styleable_E4 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903710};
        // styleable_F4 has 2 entries; its second value, 2130903251, is also the first of
        // styleable_v6.
        styleable_F4 = new int[]{16842960, 2130903251};
        // styleable_G4 repeats styleable_h exactly, value for value.
        styleable_G4 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // styleable_H4 and styleable_I4 hold one value each.
        styleable_H4 = new int[]{16843161};
        styleable_I4 = new int[]{2130903307};
        // styleable_J4 has 14 entries, so valid positions run 0 to 13.
        styleable_J4 = new int[]{16843044, 16843045, 16843074, 2130903766, 2130903785, 2130903816, 2130903817, 2130903819, 2130903889, 2130903890, 2130903891, 2130903923, 2130903930, 2130903931};
        // styleable_K4 holds one value, and styleable_L4 holds 3.
        styleable_K4 = new int[]{2130903943};
        styleable_L4 = new int[]{16842754, 16842994, 16843087};
        // styleable_M4 has 26 entries, running 2130903820 to 2130903846 but without 2130903843.
        // From 2130903844 onward, each value's index is one less than its distance from the first
        // value.
        styleable_M4 = new int[]{2130903820, 2130903821, 2130903822, 2130903823, 2130903824, 2130903825, 2130903826, 2130903827, 2130903828, 2130903829, 2130903830, 2130903831, 2130903832, 2130903833, 2130903834, 2130903835, 2130903836, 2130903837, 2130903838, 2130903839, 2130903840, 2130903841, 2130903842, 2130903844, 2130903845, 2130903846};
        // styleable_N4 has 16 entries, and styleable_b5 has 1.
        styleable_N4 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903407, 2130903415, 2130903851, 2130903879};
        styleable_b5 = new int[]{2130903877};
        // styleable_d5 is the second-longest literal after B. Its index ranges mix several runs,
        // so locating a value means counting positions, not subtracting from the first value.
        styleable_d5 = new int[]{16842766, 16842906, 16843088, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903283, 2130903284, 2130903285, 2130903286, 2130903287, 2130903288, 2130903344, 2130903345, 2130903346, 2130903347, 2130903348, 2130903349, 2130903353, 2130903354, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359, 2130903362, 2130903426, 2130903427, 2130903428, 2130903429, 2130903436, 2130903437, 2130903438, 2130903439, 2130903688, 2130903689, 2130903690, 2130903691, 2130903692, 2130903701, 2130903702, 2130903703, 2130903712, 2130903713, 2130903714, 2130903755, 2130903758, 2130903789, 2130903790, 2130903791, 2130903792, 2130903793, 2130903811, 2130903812, 2130903813};
        // styleable_n6 has 3 entries and styleable_r6 has 30, so r6's last valid index is 29.
        styleable_n6 = new int[]{16842804, 2130903350, 2130903351};
        styleable_r6 = new int[]{16842927, 16843072, 2130903156, 2130903217, 2130903218, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259, 2130903583, 2130903584, 2130903615, 2130903623, 2130903660, 2130903661, 2130903710, 2130903807, 2130903808, 2130903809, 2130903901, 2130903903, 2130903904, 2130903905, 2130903906, 2130903907, 2130903908, 2130903909, 2130903910};
        // styleable_s6 has 7 entries, and styleable_t6 has 11, matching K1 from its second entry
        // on.
        styleable_s6 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903110};
        styleable_t6 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
        // styleable_u6 has 11 entries and styleable_v6 has 5.
        styleable_u6 = new int[]{16842960, 2130903099, 2130903247, 2130903248, 2130903336, 2130903499, 2130903650, 2130903693, 2130903788, 2130903932, 2130903934};
        styleable_v6 = new int[]{2130903251, 2130903727, 2130903728, 2130903729, 2130903730};
        // styleable_w6 has 5 entries, and styleable_x6 has 3.
        styleable_w6 = new int[]{16842752, 16842970, 2130903680, 2130903683, 2130903881};
        styleable_x6 = new int[]{16842964, 2130903110, 2130903111};
        // styleable_y6 holds one value, and styleable_z6 holds 3. Because this is the last
        // assignment in the block, every array field is set before the class finishes
        // initializing, and any read before that point would see null.
        styleable_y6 = new int[]{16842948};
        styleable_z6 = new int[]{16842960, 16842994, 16842995};
    }
}
