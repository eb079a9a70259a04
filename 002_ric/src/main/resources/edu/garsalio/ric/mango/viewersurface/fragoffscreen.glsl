#version 120
// Surface fragment shader. Clip planes are (a, b, c, d) in the base surface's
// object space; as with glClipPlane, the side where dot(plane, vertex) >= 0 is
// kept. Like the fixed-function path, which draws the surface once per plane,
// a fragment is cut away only where every enabled plane clips it, and a
// transparent base surface is drawn whole.
uniform vec4 axialClipPlaneOffscreen;
uniform vec4 coronalClipPlaneOffscreen;
uniform vec4 sagittalClipPlaneOffscreen;
uniform int axialClipPlaneUseOffscreen;
uniform int coronalClipPlaneUseOffscreen;
uniform int sagittalClipPlaneUseOffscreen;
uniform int transparentUseOffscreen;
uniform int baseSurfaceUseOffscreen;

varying vec3 normal;
varying vec4 objectPosition;

void main() {
    if (baseSurfaceUseOffscreen != 0 && transparentUseOffscreen == 0) {
        bool used = false;
        bool kept = false;
        if (axialClipPlaneUseOffscreen != 0) {
            used = true;
            kept = kept || dot(axialClipPlaneOffscreen, objectPosition) >= 0.0;
        }
        if (coronalClipPlaneUseOffscreen != 0) {
            used = true;
            kept = kept || dot(coronalClipPlaneOffscreen, objectPosition) >= 0.0;
        }
        if (sagittalClipPlaneUseOffscreen != 0) {
            used = true;
            kept = kept || dot(sagittalClipPlaneOffscreen, objectPosition) >= 0.0;
        }
        if (used && !kept) {
            discard;
        }
    }

    // Light 0 with the fixed-function material; a back face is lit from the
    // opposite side, as light 1 does in the fixed-function path. gl_Color is
    // white unless overlay colors drive the diffuse color.
    vec3 n = normalize(normal);
    if (!gl_FrontFacing) {
        n = -n;
    }
    vec3 l = normalize(gl_LightSource[0].position.xyz);
    float nDotL = max(dot(n, l), 0.0);
    vec4 color = gl_FrontLightModelProduct.sceneColor + gl_FrontLightProduct[0].ambient
        + gl_FrontLightProduct[0].diffuse * gl_Color * nDotL;
    if (nDotL > 0.0) {
        // Half vector for a viewer at infinity, the fixed-function default.
        float nDotH = max(dot(n, normalize(l + vec3(0.0, 0.0, 1.0))), 0.0);
        color += gl_FrontLightProduct[0].specular * pow(nDotH, gl_FrontMaterial.shininess);
    }
    gl_FragColor = vec4(color.rgb, gl_FrontMaterial.diffuse.a * gl_Color.a);
}
