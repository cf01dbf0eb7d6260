/*
 * Emulates the fixed-function OpenGL ES 1.x calls used elsewhere (glEnable, glLightfv, glColor4f
 * and so on) on top of a single GLES 2.0 program. create() compiles the two raw shader resources
 * through LoadFromFile, links them and looks up attribute and uniform locations; after that the
 * GL-style setters keep a CPU copy of each value and push it to the matching uniform or constant
 * attribute. Switches for color material, lighting, texture and alpha are packed into the
 * four-float flags vector that setAFlags sends as the aFlags attribute. The uniform setters only
 * reach the shader while it is the current program, so callers bracket them with use(true) and
 * use(false).
 */
package mie_u.mach.robot.ogl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.khronos.opengles.GL10;

public class GLShader {
	private static final String TAG = "GLShader";
	/**
	 * Color-material modes; the chosen one is written into flags[FLAG_COLOR], so 0 there means
	 * color material is off.
	 */
	public static final int GL_DIFFUSE=1,GL_AMBIENT=2,GL_AMBIENT_AND_DIFFUSE=3;
	/**
	 * Texture unit bound to the uNrmmap sampler, keeping the normal map apart from the main
	 * texture on unit 0.
	 */
	public static final int BUMPTEXTURE_UNIT = 7;
	public static final int MAX_LIGHT=3;
	/**
	 * Slots of the flags vector: color-material mode, lighting on/off, texture on/off and alpha
	 * reference value.
	 */
	private static final int FLAG_COLOR=0,FLAG_LIGHT=1,FLAG_TEXTURE=2,FLAG_ALPHA=3;

	/**
	 * Linked program handle; 0 means none, either because create() has not yet succeeded or
	 * because delete() was called.
	 */
	public int program=0;
	/**
	 * A location of -1 means the shader lacks that input, and every setter checks for >= 0, so a
	 * shader may leave out any of them.
	 */
	public int  aVertexLoc=-1,aNormalLoc=-1,aColorLoc=-1,aTexCoordLoc=-1,aTangentLoc=-1, uMVPMatrixLoc=-1,uMVMatrixLoc=-1,uNormalMatrixLoc=-1,uPointSizeLoc=-1;
	public float[] flags = new float[4];
	public int aFlagsLoc=-1,uNrmmapLoc=-1,uTextureLoc=-1;
	public float[] defColor={ 1,1,1,1 },ambientModel={ 0.2f,0.2f,0.2f,1 };
	/**
	 * CPU-side copy of one light's parameters. The last vector packs spot exponent, cutoff angle
	 * in degrees, cosine of the cutoff and material shininess so that all four travel in one vec4
	 * uniform.
	 */
	class LightMaterial{
		public float[] ambient ={ 0,0,0,1 };
		public float[] diffuse ={ 0.8f,0.8f,0.8f,1.0f };
		public float[] specular ={ 0,0,0,1 };
		public float[] position ={ 0,0,1,0 };
		public float[] spotDirection ={ 0,0,-1,1 };
		public float[] spotParam ={ 0,180,-1,0 };	// exponent,cutoffAngle,cosCutoff,shininess
		public float[] attenuation ={ 1,0,0,0 };

		public LightMaterial(){}
	};
	public LightMaterial[] light = new LightMaterial[MAX_LIGHT];
	public int  uAmbientLoc=-1,uDiffuseLoc=-1,uSpecularLoc=-1,uPosLightLoc=-1,uSpotDirLoc=-1,uSpotParamLoc=-1,uAttenuLoc=-1,uAmbiModelLoc=-1;
	/**
	 * Mode stored by glColorMaterial and applied only at the next glEnable(GL_COLOR_MATERIAL).
	 */
	public int nColorMaterial=GL_AMBIENT_AND_DIFFUSE;
	
	
	public GLShader(){
		int i;
		for(i=0;i<4;++i) flags[i]=0;
		for(i=0;i<MAX_LIGHT;++i) light[i]=new LightMaterial();
	}
	
	/**
	 * Returns true only if both shaders compile and the program links. Shader objects are deleted
	 * on every path, and on a link failure program is reset to 0.
	 */
	public boolean create(int vID,int fID,Context context){
		boolean bOK=false;

		int vShaderID = LoadFromFile(context,vID,GLES20.GL_VERTEX_SHADER);
		int fShaderID = LoadFromFile(context,fID,GLES20.GL_FRAGMENT_SHADER);
		
		if(vShaderID != 0 && fShaderID != 0){
			program = GLES20.glCreateProgram();
			if (program == 0) {
				Log.e(TAG,"Can not create program");
			}
			else{ 
				GLES20.glAttachShader(program,vShaderID);
				GLES20.glAttachShader(program,fShaderID);
				GLES20.glLinkProgram(program);
				int[] linkStatus = new int[1];
				GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,linkStatus,0);
				if (linkStatus[0] == 0) {
					/* link fail */
					Log.e(TAG,"Program Info Log: ");
					Log.e(TAG,GLES20.glGetProgramInfoLog(program));
					GLES20.glDeleteProgram(program);
					program = 0;
				}
				else{
					// The program must be current here because glUniform and the setters called
					// below write to the current program; use(false) unbinds it afterwards.
					use(true);
					aFlagsLoc = GLES20.glGetAttribLocation(program,"aFlags");
					aVertexLoc = GLES20.glGetAttribLocation(program,"aVertex");
					aNormalLoc = GLES20.glGetAttribLocation(program,"aNormal");
					aColorLoc = GLES20.glGetAttribLocation(program,"aColor");
					aTexCoordLoc = GLES20.glGetAttribLocation(program,"aTexCoord");
					aTangentLoc = GLES20.glGetAttribLocation(program,"aTangent");
					uMVPMatrixLoc = GLES20.glGetUniformLocation(program,"uMVPMatrix");
					uMVMatrixLoc = GLES20.glGetUniformLocation(program,"uMVMatrix");
					uNormalMatrixLoc = GLES20.glGetUniformLocation(program,"uNormalMatrix");
					uPointSizeLoc = GLES20.glGetUniformLocation(program,"uPointSize");
					
					// These defaults are sent only after the locations above are known, since each
					// setter skips a location of -1.
					glPointSize(1);
					glColor4fv(defColor,0);
					setDefaultUniforms();
					use(false);
					bOK = true;
				}
			}
			// Deleting attached shaders after linking is allowed; GL keeps them alive while the
			// program holds them.
			GLES20.glDeleteShader(vShaderID);
			GLES20.glDeleteShader(fShaderID);
		}
		else{
			if (vShaderID != 0) {
				GLES20.glDeleteShader(vShaderID);
			}
			if (fShaderID != 0) {
				GLES20.glDeleteShader(fShaderID);
			}
		}
		
		return bOK;
	}
	/**
	 * Compiles one shader from a raw resource and returns its handle, or 0 if glCreateShader or
	 * compilation fails; the compile log is written to logcat.
	 */
	private int LoadFromFile(Context context,int resID,int shadertype){
		int shader = GLES20.glCreateShader(shadertype);
		if (shader == 0) {
			Log.e(TAG,"Can not create shader");
		}
		else{
			InputStream is = null;
			BufferedReader br = null;
			StringBuilder sb = new StringBuilder();
			try{
				is = context.getResources().openRawResource(resID);
				// Lines are read in the named charset, and "\n" is appended because readLine drops
				// line terminators; without it, code after a // comment would join the next line.
				br = new BufferedReader(new InputStreamReader(is,"MS932"));
				String str;
				while ((str=br.readLine()) != null) {
					sb.append(str + "\n");
				} 
			}
			catch (IOException e) {
					Log.e(TAG,"Could not read shader");
			}
			finally{
				try {
					if(br != null) br.close();
				}
				catch (IOException e) {
					Log.e(TAG,"Could not read shader");
				}
			}
			GLES20.glShaderSource(shader,sb.toString());
			GLES20.glCompileShader(shader);
			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,compileStatus,0);
			if (compileStatus[0] == 0) {
				/* compile fail */
				Log.e(TAG,"Shader Info Log: ");
				Log.e(TAG,GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}

		}
		return shader;
	}
	/**
	 * Unbinds before deleting and always leaves program at 0, so calling it twice does nothing
	 * more.
	 */
	public void delete(){
		if(program != 0){
			GLES20.glUseProgram(0);
			GLES20.glDeleteProgram(program);
		}
		program = 0;
	}
	/**
	 * Does nothing while no program exists, so it will not bind program 0 by accident.
	 */
	public void use(boolean isUse){
		if(program != 0) GLES20.glUseProgram(isUse ? program : 0);
	}
	/**
	 * Looks up the lighting and sampler uniforms and seeds only the first element of each:
	 * ambient, diffuse and specular become zero, position and spot values come from light[0], and
	 * the ambient model comes from ambientModel.
	 */
	public void setDefaultUniforms(){
		float[] tmp = new float[4];
		
		uAmbientLoc = GLES20.glGetUniformLocation(program,"uAmbient");
		if(uAmbientLoc >= 0) GLES20.glUniform4fv(uAmbientLoc,1,tmp,0);

		uDiffuseLoc = GLES20.glGetUniformLocation(program,"uDiffuse");
		if(uDiffuseLoc >= 0) GLES20.glUniform4fv(uDiffuseLoc,1,tmp,0);

		uSpecularLoc = GLES20.glGetUniformLocation(program,"uSpecular");
		if(uSpecularLoc >= 0) GLES20.glUniform4fv(uSpecularLoc,1,tmp,0);

		uPosLightLoc = GLES20.glGetUniformLocation(program,"uPosLight");
		if(uPosLightLoc >= 0) GLES20.glUniform4fv(uPosLightLoc,1,light[0].position,0);

		uSpotDirLoc = GLES20.glGetUniformLocation(program,"uSpotDir");
		if(uSpotDirLoc >= 0) GLES20.glUniform4fv(uSpotDirLoc,1,light[0].spotDirection,0);

		uSpotParamLoc = GLES20.glGetUniformLocation(program,"uSpotParam");
		if(uSpotParamLoc >= 0) GLES20.glUniform4fv(uSpotParamLoc,1,light[0].spotParam,0);

		uAttenuLoc = GLES20.glGetUniformLocation(program,"uAttenu");
		if(uAttenuLoc >= 0) GLES20.glUniform4fv(uAttenuLoc,1,light[0].attenuation,0);

		uAmbiModelLoc = GLES20.glGetUniformLocation(program,"uAmbiModel");
		if(uAmbiModelLoc >= 0) GLES20.glUniform4fv(uAmbiModelLoc,1,ambientModel,0);

		uTextureLoc = GLES20.glGetUniformLocation(program,"uTexture");
		// Samplers are set to texture unit numbers, not texture names: main texture on unit 0,
		// normal map on BUMPTEXTURE_UNIT.
		if(uTextureLoc >= 0) GLES20.glUniform1i(uTextureLoc,0);

		uNrmmapLoc = GLES20.glGetUniformLocation(program,"uNrmmap");
		if(uNrmmapLoc >= 0) GLES20.glUniform1i(uNrmmapLoc,BUMPTEXTURE_UNIT);
	}
	public void disableAllVertexAttribArray(){
		if(aVertexLoc >= 0) GLES20.glDisableVertexAttribArray(aVertexLoc);
		if(aNormalLoc >= 0) GLES20.glDisableVertexAttribArray(aNormalLoc);
		if(aColorLoc >= 0) GLES20.glDisableVertexAttribArray(aColorLoc);
		if(aTexCoordLoc >= 0) GLES20.glDisableVertexAttribArray(aTexCoordLoc);
		if(aTangentLoc >= 0) GLES20.glDisableVertexAttribArray(aTangentLoc);
	}
	/**
	 * Each flag setter changes one slot and then resends the whole four-float vector.
	 */
	private void setColorFlag(int nMode){
		flags[FLAG_COLOR]=nMode; setAFlags();
	}
	private void setLightFlag(boolean isEnable){
		flags[FLAG_LIGHT]= isEnable?1:0; setAFlags();
	}
	private void setTextureFlag(boolean isEnable,int nUnit){
		flags[FLAG_TEXTURE]= isEnable?1:0; setAFlags();
		if(uTextureLoc >= 0) GLES20.glUniform1i(uTextureLoc,nUnit);
	}
	private void setAlpha(float alpha){
		flags[FLAG_ALPHA]= alpha; setAFlags();
	}
	private void setAFlags(){
		// A constant vertex attribute value, which the shader reads for every vertex as long as no
		// array is enabled for aFlags.
		if(aFlagsLoc >= 0) GLES20.glVertexAttrib4fv(aFlagsLoc,flags,0);
	}
	/**
	 * The three emulated caps update the shader flags; GLES20.glEnable is still called with the
	 * same cap afterwards.
	 */
	public void glEnable(int cap){
		switch(cap){
		case GL10.GL_TEXTURE_2D:
			setTextureFlag(true,0);
			break;
		case GL10.GL_LIGHTING:
			setLightFlag(true);
			break;
		case GL10.GL_COLOR_MATERIAL:
			// the color flag carries the color material mode
			switch(nColorMaterial){
			case GL_DIFFUSE:
				setColorFlag(GL_DIFFUSE);
				GLES20.glEnable(cap);
				return;
			case GL_AMBIENT:
				setColorFlag(GL_AMBIENT);
				GLES20.glEnable(cap);
				return;
			case GL_AMBIENT_AND_DIFFUSE:
			// Unknown modes are treated as ambient-and-diffuse.
			default:
				setColorFlag(GL_AMBIENT_AND_DIFFUSE);
				GLES20.glEnable(cap);
				return;
			}
		default:
			break;
		}
		GLES20.glEnable(cap);
	}
	public void glDisable(int cap){
		switch(cap){
		case GL10.GL_TEXTURE_2D:
			setTextureFlag(false,0);
			break;
		case GL10.GL_LIGHTING:
			setLightFlag(false);
			break;
		case GL10.GL_COLOR_MATERIAL:
			setColorFlag(0);
			break;
		default:
			break;
		}
		GLES20.glDisable(cap);
	}
	/**
	 * Only the reference value is used; the comparison func is ignored and the shader receives ref
	 * in flags[FLAG_ALPHA].
	 */
	public void glAlphaFunc(int func, float ref){ setAlpha(ref); }
	/**
	 * face is ignored.
	 */
	public void glColorMaterial(int face, int mode){ nColorMaterial=mode; }
	/**
	 * Sets the constant color attribute, which applies while the color array is disabled, as
	 * fixed-function glColor does.
	 */
	public void glColor4fv(float[] v, int n){
		if(aColorLoc >= 0) GLES20.glVertexAttrib4fv(aColorLoc,v,n);
	}
	public void glColor4f(float r, float g, float b, float a){
		float[] v={ r,g,b,a };
		if(aColorLoc >= 0) GLES20.glVertexAttrib4fv(aColorLoc,v,0);
	}
	public void glLightfv(int id, int pname, float[] params, int n){
		// Light index from the GL light enum, e.g. GL_LIGHT1 gives 1; id must lie in GL_LIGHT0 ..
		// GL_LIGHT0+MAX_LIGHT-1 or the light array index fails. The uniform location is also
		// offset by i from the base location.
		int i=(id-GL10.GL_LIGHT0);
		switch(pname){
		case GL10.GL_AMBIENT:
			System.arraycopy(params, n, light[i].ambient, 0, 4);
			if(uAmbientLoc >= 0) GLES20.glUniform4fv(uAmbientLoc+i,1,light[i].ambient,0);
			break;
		case GL10.GL_DIFFUSE:
			System.arraycopy(params, n, light[i].diffuse, 0, 4);
			if(uDiffuseLoc >= 0) GLES20.glUniform4fv(uDiffuseLoc+i,1,light[i].diffuse,0);
			break;
		case GL10.GL_SPECULAR:
			System.arraycopy(params, n, light[i].specular, 0, 4);
			if(uSpecularLoc >= 0) GLES20.glUniform4fv(uSpecularLoc+i,1,light[i].specular,0);
			break;
		case GL10.GL_POSITION:
			System.arraycopy(params, n, light[i].position, 0, 4);
			if(uPosLightLoc >= 0) GLES20.glUniform4fv(uPosLightLoc+i,1,light[i].position,0);
			break;
		case GL10.GL_SPOT_DIRECTION:
			// Only three components are copied, so the fourth keeps its current value (1 by
			// default).
			System.arraycopy(params, n, light[i].spotDirection, 0, 3);
			if(uSpotDirLoc >= 0) GLES20.glUniform4fv(uSpotDirLoc+i,1,light[i].spotDirection,0);
		default:
			break;
		}
	}
	public void glLightf(int id, int pname, float param){
		int i=(id-GL10.GL_LIGHT0);
		switch(pname){
		case GL10.GL_SPOT_EXPONENT:
			light[i].spotParam[0]= param;
			if(uSpotParamLoc >= 0) GLES20.glUniform4fv(uSpotParamLoc+i,1,light[i].spotParam,0);
			break;
		case GL10.GL_SPOT_CUTOFF:
			light[i].spotParam[1]= param;
			// The cosine is cached for the shader: a cutoff of 30 gives about 0.866, and 180 gives
			// -1, the default that disables the cone.
			light[i].spotParam[2]= (float)Math.cos(light[i].spotParam[1]*Math.PI/180.0);
			if(uSpotParamLoc >= 0) GLES20.glUniform4fv(uSpotParamLoc+i,1,light[i].spotParam,0);
			break;
		case GL10.GL_CONSTANT_ATTENUATION:
			light[i].attenuation[0]= param;
			if(uAttenuLoc >= 0) GLES20.glUniform4fv(uAttenuLoc+i,1,light[i].attenuation,0);
			break;
		case GL10.GL_LINEAR_ATTENUATION:
			light[i].attenuation[1]= param;
			if(uAttenuLoc >= 0) GLES20.glUniform4fv(uAttenuLoc+i,1,light[i].attenuation,0);
			break;
		case GL10.GL_QUADRATIC_ATTENUATION:
			light[i].attenuation[2]= param;
			if(uAttenuLoc >= 0) GLES20.glUniform4fv(uAttenuLoc+i,1,light[i].attenuation,0);
			break;
		default:
			break;
		}
	}
	public void glMaterialf(int face, int pname, float param){
		switch(pname){
		case GL10.GL_SHININESS:
			int i;
			// Shininess has no per-light meaning here but is stored in slot 3 of every light's
			// spotParam, so it is sent MAX_LIGHT times.
			for(i=0; i<MAX_LIGHT; ++i){
				light[i].spotParam[3]= param;
				if(uSpotParamLoc >= 0) GLES20.glUniform4fv(uSpotParamLoc+i,1, light[i].spotParam, 0);
			}
			break;
		default:
			break;
		}

	}
	public void glLightModelfv(int pname, float[] params, int n){
		switch(pname){
		case GL10.GL_LIGHT_MODEL_AMBIENT:
			System.arraycopy(params, n, ambientModel, 0, 4);
			if(uAmbiModelLoc >= 0) GLES20.glUniform4fv(uAmbiModelLoc,1,ambientModel,0);
			break;
		default:
			break;
		}
	}
	public void glPointSize(float pointSize){
		if(uPointSizeLoc >= 0) GLES20.glUniform1f(uPointSizeLoc,pointSize);
	}
	/**
	 * True when the linked shader declares the uNrmmap sampler.
	 */
	public boolean isEnableBumpMap(){ return uNrmmapLoc >= 0; }
	public boolean isEnable(){ return program > 0; }
	public int getProgram(){ return program; }
}
