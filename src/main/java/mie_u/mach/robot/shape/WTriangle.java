/*
 * Draws a Triangle mesh twice: once pushed width/2 forward along z, and once turned 60 degrees
 * about z and pushed width/2 back. Each copy can get a flipped back face, and the shared viewMat
 * is saved and restored around the draws.
 */
package mie_u.mach.robot.shape;

import android.opengl.Matrix;

import mie_u.mach.robot.ogl.GLShader;

// 60度回転させた2枚の三角形(指定があれば裏面も描く)
public class WTriangle extends Triangle{

    public WTriangle(){
        super();
        colorMode = GLSHAPE_COLOR_VERTEX;
        name = "Two triangles";
        init();
    }

    public WTriangle(float side_len, float width, boolean isCol){
        super();
        colorMode = GLSHAPE_COLOR_VERTEX;
        name = "Two triangles";
        init();
        // The boolean becomes the two-sided flag stored in params[2].
        makeShape(side_len, width, isCol ? 1 : 0);
    }

    @Override
    public void remake(){
        makeShape(params[0], params[1], (int)params[2]);
    }

    // 二重三角形
    public void makeShape(float side_len, float width, int isTwoSide){
	super.makeShape(side_len);
        // params keeps the arguments so remake can rebuild the same shape.
        params = new float[] {side_len, width, isTwoSide};
    }

    @Override
    public void draw(GLShader shader, float[] projMatrix, float [] mvMatrix,
              boolean isColor, boolean isUseTan){
        float[] vMatrix= new float [16];

        float zplus = params[1] / 2.0f;
        // Back faces sit 1% of zplus behind their front face and are turned 180 degrees about y,
        // so the two sides don't share one plane.
        float zofs = - (float)(zplus * 0.01);
	boolean isTwoSide = ((int)params[2] != 0);
        System.arraycopy(viewMat, 0, vMatrix, 0, viewMat.length);
        Matrix.translateM(viewMat, 0, 0f, 0f, zplus);
        super.draw(shader, projMatrix, mvMatrix, isColor, isUseTan);
        if(isTwoSide){
            Matrix.translateM(viewMat, 0, 0f, 0f, zofs);
            Matrix.rotateM(viewMat, 0, 180f, 0f, 1f, 0f);
            super.draw(shader, projMatrix, mvMatrix, isColor, isUseTan);
        }

        // viewMat is restored before the second triangle so its transforms start from the caller's
        // matrix.
        System.arraycopy(vMatrix, 0, viewMat, 0, viewMat.length);

        Matrix.rotateM(viewMat, 0, 60f, 0f, 0f, 1f);
        Matrix.translateM(viewMat, 0, 0f, 0f, - zplus);
        super.draw(shader, projMatrix, mvMatrix, isColor, isUseTan);
        if(isTwoSide){
            Matrix.translateM(viewMat, 0, 0f, 0f, zofs);
            Matrix.rotateM(viewMat, 0, 180f, 0f, 1f, 0f);
            super.draw(shader, projMatrix, mvMatrix, isColor, isUseTan);
        }
        System.arraycopy(vMatrix, 0, viewMat, 0, viewMat.length);
    }
}
