/*
 * Holds one light's settings and animation state and writes them to and from a Parcel so they can
 * be passed between components or saved. writeToParcel and readFromParcel must handle the same
 * fields in the same order. readFromParcel fills the fixed-size arrays in place, so the array
 * lengths in the parcel must equal those declared here.
 */
package mie_u.mach.robot.ogl;

import android.os.Parcel;
import android.os.Parcelable;

public class Light implements Parcelable{
	public boolean isEnable; // 光源のオン/オフ
	public int colorID;		 // 光源の色(RGBの選択)
	public float[] amb = new float[4];		// 環境光の色
	public float[] diff = new float[4];		// 拡散光の色
	public float[] spec = new float[4];		// 鏡面(てかり)光の色
	public float[] atten = new float[3];	// 光源による減衰率
	public float[] pos = new float[4];		// 光源の位置
	public float[] spotDir = new float[3];	// スポットライトの方向
	public float[] trans = new float[3];	// 光源を移動させるパラメータ
	public float[] rot = new float[3];		// 光源を回転させるパラメータ
	public float   spotExp,spotCutoff;      // スポットライトの広がり角,幅,半径の2乗
	public float   rad;
	public float[] swing  = new float[3];
	public float[] arc0   = new float[3];	// 光源の初期角度
	public float[] arc    = new float[3];	// 光源の現在角度
	public float[] arcIncr= new float[3];	// 光源の回転増加量(各軸)
	public static final Creator<Light> CREATOR= new Creator<Light>() {
		@Override
		public Light createFromParcel(Parcel in) { return new Light(in); }
		@Override
		public Light[] newArray(int size) { return new Light[size]; }
	};
	public Light(){}
	/**
	 * Used only by CREATOR; fills the default-sized arrays from the parcel.
	 */
	private Light(Parcel p){ readFromParcel(p); }
	public Light(boolean isEnable,
			int colorID,
			float[] amb,
			float[] diff,
			float[] spec,
			float[] atten,
			float[] pos,
			float[] spotDir,
			float[] trans,
			float[] rot,
			float spotExp,
			float spotCutoff,
			float rad,
			float[] swing,
			float[] arc0,
			float[] arc,
			float[] arcIncr
	){
		this.isEnable = isEnable;
		this.colorID = colorID;
		// Each copy uses the source length: a shorter source leaves the rest at zero, and a longer
		// one than the field's fixed size throws.
		System.arraycopy(amb,0,this.amb,0,amb.length);
		System.arraycopy(diff,0,this.diff,0,diff.length);
		System.arraycopy(spec,0,this.spec,0,spec.length);
		System.arraycopy(atten,0,this.atten,0,atten.length);
		System.arraycopy(pos,0,this.pos,0,pos.length);
		System.arraycopy(spotDir,0,this.spotDir,0,spotDir.length);
		System.arraycopy(trans,0,this.trans,0,trans.length);
		System.arraycopy(rot,0,this.rot,0,rot.length);
		this.spotExp = spotExp;
		this.spotCutoff = spotCutoff;
		this.rad = rad;
		System.arraycopy(swing,0,this.swing,0,swing.length);
		System.arraycopy(arc0,0,this.arc0,0,arc0.length);
		System.arraycopy(arc,0,this.arc,0,arc.length);
		System.arraycopy(arcIncr,0,this.arcIncr,0,arcIncr.length);
	}
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A boolean is stored as an int, 1 or 0; readFromParcel treats any nonzero value as true.
		dest.writeInt(isEnable?1:0);
		dest.writeInt(colorID);
		dest.writeFloatArray(amb);
		dest.writeFloatArray(diff);
		dest.writeFloatArray(spec);
		dest.writeFloatArray(atten);
		dest.writeFloatArray(pos);
		dest.writeFloatArray(spotDir);
		dest.writeFloatArray(trans);
		dest.writeFloatArray(rot);
		dest.writeFloat(spotExp);
		dest.writeFloat(spotCutoff);
		dest.writeFloat(rad);
		dest.writeFloatArray(swing);
		dest.writeFloatArray(arc0);
		dest.writeFloatArray(arc);
		dest.writeFloatArray(arcIncr);
	}
	public void readFromParcel(Parcel source){
		isEnable=(source.readInt()!=0);
		colorID=source.readInt();
		// Reads into the existing arrays, whose lengths must match the arrays written to the
		// parcel.
		source.readFloatArray(amb);
		source.readFloatArray(diff);
		source.readFloatArray(spec);
		source.readFloatArray(atten);
		source.readFloatArray(pos);
		source.readFloatArray(spotDir);
		source.readFloatArray(trans);
		source.readFloatArray(rot);
		spotExp=source.readFloat();
		spotCutoff=source.readFloat();
		rad=source.readFloat();
		source.readFloatArray(swing);
		source.readFloatArray(arc0);
		source.readFloatArray(arc);
		source.readFloatArray(arcIncr);
	}
}
