/*
 * Builds a tube mesh around a polyline. makeFrame first gives each path point a tangent, normal
 * and binormal. makeShape then places a ring of stacks+1 vertices around each point in the
 * normal–binormal plane, colours each ring by hue along the path, and joins neighbouring rings
 * into one triangle strip. For closed paths, makeFrame spreads the normal twist evenly and
 * makeShape re-seats the last ring on the first ring's vertices.
 */
package mie_u.mach.robot.shape;

import android.opengl.GLES30;
import android.opengl.Matrix;

// 管状のメッシュ
public class Tube extends GLShape{

    // コンストラクタ
    public Tube(){
        super();
        colorMode = GLSHAPE_COLOR_VERTEX;
        mode = GLES30.GL_TRIANGLE_STRIP;
        name = "Tube";
        init();
    }

    //
    // 管状のメッシュを作る
    //
    // 管方向が色相なので基本色は白系にする
    //
    // Vector3[] path : 中心座標列
    // float  radius  : 管の半径
    // int    stacks  : 周方向の分割数
    // int    slices  : 中心座標の数(色相に使う)
    // boolean  isLoop : 中心座標列が閉じているか?
    // int    nTTex   : 周方向のテクスチャ繰り返し数
    // int    nSTex   : 管方向のテクスチャ繰り返し数
    //
    public void makeShape(Vector3[] path, float radius, int stacks, int slices,
                          boolean isLoop, int nTTex, int nSTex) {
	int i, j, k;
	int ncol;
	Vector3[] tv = new Vector3[slices];
	Vector3[] nv = new Vector3[slices];
	Vector3[] bv = new Vector3[slices];
	for(i = 0; i < slices; i++){
	    tv[i] = new Vector3();
	    nv[i] = new Vector3();
	    bv[i] = new Vector3();
	}
	makeFrame(path, tv, nv, bv, slices, isLoop);
	// Each of the slices path points gets stacks+1 ring vertices; the extra one repeats the ring
	// start at theta+2π so t can reach nTTex.
	numvert = (stacks + 1) * slices;
	vertices = new float[3 * numvert];
	normals = new float[3 * numvert];
	colors = new float[4 * numvert];
	hls = new float[4 * numvert];
	tangent = new float[3 * numvert];
	texvert = new float[2 * numvert];
	// Each band between adjacent rings takes 2*(stacks+1) strip indices; indices are short, so
	// numvert must stay within 32767.
	numid = 2 * (stacks + 1) * (slices - 1);
	indices = new short[numid];
	float hue;
	double hh = 2.0*Math.PI / stacks;
	float[] rgba = new float[4];
	int n = 0;
	int ij = 0;
	int i2 = 0;
	int i3 = 0;
	int i4 = 0;
	for(i = 0; i < slices; i++){
	    // 管方向の位置で色が決まる
	    hue = 360.0f / slices * i;
	    hsva2rgba(rgba, hue, 1.0f, 1.0f, 1.0f);
	    for(j = 0; j <= stacks; j++){
		// The ring starts at π, i.e. at minus the normal, so j=0 lies on the -nv side.
		double theta = hh * j + Math.PI;
		double tt = Math.cos(theta);
		double ss = Math.sin(theta);
		normals[i3] = (float)(nv[i].x * tt + bv[i].x * ss);
		normals[i3 + 1] = (float)(nv[i].y * tt + bv[i].y * ss);
		normals[i3 + 2] = (float)(nv[i].z * tt + bv[i].z * ss);
		vertices[i3] = (float)(path[i].x + (normals[i3] * radius));
		vertices[i3 + 1] = (float)(path[i].y + (normals[i3 + 1] * radius));
		vertices[i3 + 2] = (float)(path[i].z + (normals[i3 + 2] * radius));
		tangent[i3] = (float)tv[i].x;
		tangent[i3 + 1] = (float)tv[i].y;
		tangent[i3 + 2] = (float)tv[i].z;
		// s falls from nSTex at the first ring to nSTex/slices at the last; t rises from 0 to
		// nTTex around the ring.
		texvert[i2] = (1.0f - (float)i/slices) * nSTex;
		texvert[i2 + 1] = (float)j/(float)stacks * nTTex;
		for(k = 0; k < 4; k++)
		    hls[i4 + k] = colors[i4 + k] = rgba[k];
		i3 += 3;
		i4 += 4;
		i2 += 2;
	    }
	}
	// ループの場合, 端点を合わせる
	if(isLoop){
	    ij = stacks + 1;
	    // v3 is the first float of the last ring, which for a closed path sits at the same point
	    // as the first ring.
	    int v3 = 3 * (slices - 1) * ij;
	    float sq2 = Float.MAX_VALUE;
	    float sq;
	    n = 0;
	    i3 = 0;
	    // 最後の周の先頭頂点に最も近い開始周の頂点を探す
	    for(i = 0; i < stacks; i++){
		sq = 0.0f;
		for(j = 0; j < 3; j++, i3++){
		    sq += (vertices[v3 + j] - vertices[i3]) * (vertices[v3 + j] - vertices[i3]);
		}
		if(sq2 > sq){
		    sq2 = sq;
		    n = i;
		}
	    }
	    // The last ring is rewritten as the first ring started at n, wrapping after stacks-1; e.g.
	    // stacks=4, n=3 copies 3,0,1,2 then 3 again; colours and texture coordinates stay
	    // unchanged.
	    if(n != 0){    // 最後のstackの形状が開始部の形状と異なる
		i3 = 3 * n;
		for(i = 0; i < stacks; i++){
		    for(j = 0; j < 3; j++, v3++, i3++){
			vertices[v3] = vertices[i3];
			normals[v3] = normals[i3];
			tangent[v3] = tangent[i3];
		    }
		    if(i3 >= (stacks * 3))
			i3 = 0;
		}
		i3 = 3 * n;
		for(j = 0; j < 3; j++, v3++, i3++){
		    vertices[v3] = vertices[i3];
		    normals[v3] = normals[i3];
		    tangent[v3] = tangent[i3];
		}
	    }
	}
	ncol = 0;
	n = 0;
	// Strip pairs go ring i vertex j, then ring i+1 vertex j; bands follow one another in the same
	// strip without separators.
	for(i = 0; i < slices - 1; i++){
	    for(j = 0; j <= stacks; j++, n++){
		indices[ncol++] = (short)n;
		indices[ncol++] = (short)(n + stacks + 1);
	    }
	}
	vertexBuffer = makeFloatBuffer(vertices);
	normalBuffer = makeFloatBuffer(normals);
	colorBuffer = makeFloatBuffer(colors);
	tangentBuffer = makeFloatBuffer(tangent);
	textureBuffer = makeFloatBuffer(texvert);
	indexBuffer = makeShortBuffer(indices);
	initVBO(numid, numvert);
    }

    //
    // パスに沿った座標系を作る
    //
    // 引数
    // Vector3[] path : パスの中心座標の配列
    // Vector3[] tangentVec : 各点でのパス方向(計算される)
    // Vector3[] normalVec : パスに垂直で中心から外側を向くベクトル(計算される)
    // Vector3[] binormalVec : サブパスベクトル(計算される)
    // int numPoint : パスの座標数
    // boolean isLoop : パスが閉じているか?(最初と最後の座標が一致するか?)
    //
    public void makeFrame(Vector3 [] path, Vector3 [] tangentVec, Vector3 [] normalVec,
                          Vector3 [] binormalVec, int numPoint, boolean isLoop) {
	int i, i2;
	Vector3 vec;
	vec = new Vector3(0.0,0.0,0.0);
	if(isLoop){		// for loop 
	    i2 = numPoint - 1;
	    // A closed path repeats its first point at the end, so both end tangents use path[1] minus
	    // path[numPoint-2] and share one Vector3.
	    tangentVec[0] = path[1].sub(path[i2 - 1]);
	    tangentVec[i2] = tangentVec[0];
	}
	else{
	    tangentVec[0] = path[1].sub(path[0]);
	    i2 = numPoint - 1;
	    tangentVec[i2] = path[i2].sub(path[i2 - 1]);
	}
	tangentVec[0].Normalize();
	tangentVec[i2].Normalize();
	for(i = 1; i < i2; i++){
	    tangentVec[i] = path[i + 1].sub(path[i - 1]);
	    if(!tangentVec[i].Normalize())
		tangentVec[i] = tangentVec[i - 1];
	}
	// Compute a normal vector;
	// 始点での接線ベクトルに対し, 適当な(NULLベクトルにならない)法線ベクトルを設定する
	i2 = 0;
	// Picks the axis along which tangent[0] has the smallest magnitude, so its cross product with
	// the tangent is far from zero; e.g. (0.9, 0.1, 0.4) selects y.
	double mx = Math.abs(tangentVec[0].x);
	double s = Math.abs(tangentVec[0].y);
	if(mx > s){
	    i2 = 1;
	    mx = s;
	}
	s = Math.abs(tangentVec[0].z);
	if(mx > s)
	    i2 = 2;
	if(i2 == 2) vec.z = 1.0;
	else if(i2 == 1) vec.y = 1.0;
	else vec.x = 1.0;
	for(i = 0; i < numPoint; i++){
	    binormalVec[i] = vec.Cross(tangentVec[i]); // 接線の垂直ベクトルを計算
	    if(!binormalVec[i].Normalize()) // 元がNULLベクトルの場合, 前のを使う
		binormalVec[i] = binormalVec[i - 1];
	    normalVec[i] = tangentVec[i].Cross(binormalVec[i]); // 法線ベクトルを再計算
	    if(!normalVec[i].Normalize())
		normalVec[i] = normalVec[i - 1];
	    // Each frame is built from the previous normal, so neighbouring frames stay close to each
	    // other.
	    vec = normalVec[i];		// 次の法線計算に使う
	}
	// normalVec[0]とnormalVec[numPoint - 1]の差だけ接線軸の回りに回転させる
	if(isLoop){
	    float[] mat = new float[16];
	    float[] pvec = new float[4];
	    float[] rvec = new float[4];
	    pvec[0] = pvec[1] = pvec[2] = 0.0f;
	    pvec[3] = 1.0f;
	    rvec[3] = 1.0f;
	    // The angle is in degrees for Matrix.setRotateM, with its sign set by the turn about the
	    // first tangent from the last normal to the first.
	    double ang = 180.0 / Math.PI * normalVec[0].VectorsAngle(normalVec[numPoint - 1]);
	    if(tangentVec[0].Dot(normalVec[numPoint - 1].Cross(normalVec[0])) < 0.0)
		ang = - ang;
	    if(Math.abs(ang) > 0.001){ // 始終で角度差があれば補正を行う
		// Point i turns by i/(numPoint-1) of the gap; e.g. 30 degrees over 7 points adds 5 per
		// step.
		ang /= numPoint - 1;
		for(i = 1; i < numPoint; i++){ // 先頭は変化無しのためスキップ
		    Matrix.setRotateM(mat, 0, (float)(i * ang),
				      (float)tangentVec[i].x, (float)tangentVec[i].y, (float)tangentVec[i].z);
		    rvec[0] = (float)normalVec[i].x;
		    rvec[1] = (float)normalVec[i].y;
		    rvec[2] = (float)normalVec[i].z;
		    Matrix.multiplyMV(pvec, 0, mat, 0, rvec, 0);
		    normalVec[i].set(pvec[0], pvec[1], pvec[2]);
		    binormalVec[i] = normalVec[i].Cross(tangentVec[i]);
		    if(!binormalVec[i].Normalize())
			binormalVec[i] = binormalVec[i - 1];
		}
	    }
	}
    }
}
