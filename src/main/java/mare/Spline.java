/*
 * Fits a cubic spline through the stored points (those with y above emptyCode). The fit is linear,
 * interpolating, or smoothed until the sum of (residual/dy)^2 reaches a target. SetupQ builds
 * banded matrices from the knot spacing, dy and the second differences of y. Chol1D solves the
 * banded system for a weight p, and calcSpline chooses p and turns the solution into value and
 * derivative arrays. get evaluates the cubic on the segment holding x, so points must be added in
 * increasing x and calcSpline must run before get.
 */
package mare;

public class Spline 
{
	/**
	 * Index of the last stored point; -1 means empty. clear resets only this index and leaves the
	 * arrays as they are.
	 */
	public int lastElement;
	public double x[], y[], f[];
	double d1f[], d2f[], d3f[], dy[];
	/**
	 * For each knot, [3] holds the width of the interval to the next knot and [0..2] the
	 * dy-weighted second-difference entries. [4..6] hold the diagonal and the two off-diagonals of
	 * their product. Chol1D later overwrites [0..2] with its factor.
	 */
	double v[][];
	double emptyCode;
	
	public Spline(int size, double emptyCode) 
	{
		this.x = new double[size];
		this.y = new double[size];
		this.dy = new double[size];
		this.f = new double[size];
		this.d1f= new double[size];
		this.d2f= new double[size];
		this.d3f= new double[size];
		this.v = new double[size][7];
		this.emptyCode = emptyCode;
		this.lastElement = -1;
	}
	
	public void add(double x, double y) 
	{
		// Points whose y is at or below emptyCode are dropped without being counted.
		if (y > emptyCode)
		{
			lastElement++;
			this.x[lastElement] = x;
			this.y[lastElement] = y;
			this.dy[lastElement] = 0;			
		}
	}
	
	public void clear() 
	{
		this.lastElement = -1;
	}

	public void add(double x, double y, double dy) 
	{
		if (y > emptyCode)
		{
			add(x, y);
			this.dy[lastElement] = dy;
		}
	}
	
	public void changeUncertainty(double dy) 
	{
		for (int i = 0; i <= lastElement; i++) this.dy[i] = dy;
	}
		
	void SetupQ()
	{
		int i;
		v[0][3] = x[1]-x[0];
		for (i=1;i<lastElement;i++)
		{
			v[i][3] = x[i+1] - x[i];
			v[i][0] = dy[i-1]/v[i-1][3];
			v[i][1] = -dy[i]/v[i][3] - dy[i]/v[i-1][3];
			v[i][2] = dy[i+1]/v[i][3];
		}
		
		v[lastElement][0] = 0;
					
		for (i=1;i<lastElement;i++) v[i][4] = Math.pow(v[i][0],2) + Math.pow(v[i][1],2) + Math.pow(v[i][2],2);

		for (i=2;i<lastElement;i++) v[i-1][5] = v[i-1][1]*v[i][0] + v[i-1][2]*v[i][1];
		
		v[lastElement-1][5] = 0;

		for (i=3;i<lastElement;i++) v[i-2][6] = v[i-2][2]*v[i][0];

		v[lastElement-2][6] = 0;
		v[lastElement-1][6] = 0;

		// d3f temporarily holds the right-hand side (y[i+1]-y[i])/h[i] - (y[i]-y[i-1])/h[i-1].
		// calcSpline overwrites it afterwards.
		double diff1=(y[1] - y[0]) / v[0][3];
		double diff2;
		for (i=1;i<lastElement;i++) 
		{
			diff2 = (y[i+1] - y[i])/v[i][3];
	 		d3f[i]=diff2 - diff1;
	 		diff1=diff2; 
		}
	}

	void Chol1D(double p)
	{
		int i;
		// Solves (6(1-p) times the band product plus p times the spacing matrix) u = d3f by an
		// LDL^T-style factorisation. u ends up in d2f, with zero at both ends.
		double temp=6*(1-p);

		for (i=1;i<lastElement;i++) 
		{
			v[i][0]= temp*v[i][4] + 2*p*(v[i-1][3]+v[i][3]);
			v[i][1]= temp*v[i][5] + p*v[i][3];
			v[i][2] = temp*v[i][6];
		}
		// With exactly three points there is a single unknown, which the else branch solves
		// directly.
		if (lastElement >= 3)
		{
			for (i=1;i<lastElement-1;i++) 
			{
				double mu=v[i][1]/v[i][0];
				v[i+1][0] -= mu*v[i][1];
				v[i+1][1] -= mu*v[i][2];
				v[i][1]=mu;
				mu=v[i][2]/v[i][0];
				v[i+2][0] -= mu*v[i][2];
				v[i][2]=mu;
			}
			
			d2f[0] = 0;
			d2f[1] = d3f[1];
			v[0][2] = 0;

			for (i=1;i<lastElement-1;i++) 
			{
				d2f[i+1]= d3f[i+1] - v[i][1]*d2f[i] - v[i-1][2]*d2f[i-1];
			}
		
			d2f[lastElement]=0;
			d2f[lastElement-1]=d2f[lastElement-1]/v[lastElement-1][0];

			for (i=lastElement-2;i>0;i--)
			{
				d2f[i] = d2f[i]/v[i][0] - d2f[i+1]*v[i][1] - d2f[i+2]*v[i][2];
			}
		}
		else
		{	
			d2f[0] = 0;
			d2f[1] = d3f[1]/v[1][0];
			d2f[2] = 0;						
		}
		
		double diff1 = 0;
		double diff2 = 0;
		// f[k] becomes the second difference of u around knot k. The last entry is negated to
		// match its one-sided difference.
		for (i=1;i<=lastElement;i++)
		{
			diff2 = (d2f[i] - d2f[i-1])/v[i-1][3];
			f[i] = diff2;
			f[i-1]=diff2 - diff1;
			diff1=diff2;
		}
		f[lastElement] = -f[lastElement];
	}
	
	public void calcSpline(double maxMeanDistance)
	{
		if (lastElement > 0)
		{
			// Two points (lastElement 1), or a maxMeanDistance below -0.9 such as the -1 sent for
			// the non-approximating case, give straight segments between the points.
			if (lastElement < 2 | maxMeanDistance < -0.9)
			{
				// Fill array with identical values:
				for (int i = 0; i < lastElement; i++)
				{
					f[i] = y[i];
					d1f[i] = (y[i+1] - y[i])/(x[i+1]-x[i]);
					d2f[i] = 0;
					d3f[i] = 0;
				}
				f[lastElement] = y[lastElement];
			}
			else
			{
				double p, q = 0;
				
				int maxIter = 100;

				double temp;
				
				SetupQ(); 

				if (maxMeanDistance > 0)
				{
					// If smoothing parameter is defined from maximum standard 
					// deviation, find value of smoothing parameter by iteration,
					p = 0;
					Chol1D(p);
					double sfq = 0;
					for (int i = 0; i <= lastElement; i++) sfq += Math.pow(f[i]*dy[i],2);
					// The factor 36, together with the later division by (1+q)^2, makes sfq the
					// sum of (residual/dy)^2, because residual = 6(1-p)dy^2 f and 1-p = 1/(1+q).
					sfq = sfq*36;
	
					// If sfq < maxMeanDistance, the spline curve finds the data points within the tolerance.
					// If so, there is no need for any spline smoothing.
					if (sfq > maxMeanDistance)
					{
						double utru=0;
						for (int i=1;i<=lastElement;i++) utru += v[i-1][3]*(d2f[i-1]*(d2f[i-1]+d2f[i])+Math.pow(d2f[i],2));
						double ooss = 1/Math.sqrt(maxMeanDistance);
						double oosf = 1/Math.sqrt(sfq);
						// Starting guess for q. The loop then takes secant steps on 1/sqrt(sfq)
						// towards 1/sqrt(maxMeanDistance).
						q = -(oosf-ooss)*sfq/(6*utru*oosf);
		
						double prevq, prevsf;
						
						int iter = 0;
						prevq = 0;
						prevsf = oosf;
						while (true)
						{              
							p=q/(1+q);
							Chol1D(p);
							iter++;
							sfq = 0;
							for (int i = 0; i <= lastElement; i++) sfq += Math.pow(f[i]*dy[i],2);
							sfq = 36*sfq/Math.pow(1+q,2);
							// The fit is accepted within 1%: for a target of 10, any sfq from 9.9
							// to 10.1 passes.
							boolean OK = (Math.abs(sfq - maxMeanDistance) <= 0.01*maxMeanDistance);
							if (!OK)
							{
								oosf = 1/Math.sqrt(sfq);
		
								double change = (q - prevq)/(oosf - prevsf)*(oosf-ooss);
								System.gc();
								prevq = q;
		
								q = q - change;
								prevsf = oosf;
							}
							// The loop stops after at most 101 solves and keeps the last q.
							if (OK || iter>maxIter) 
							{
								p=q/(1+q);
								break;
							}
						}
					}					
				}
				else
				{
					// Interpolate by setting p=1:
					p = 1;
					Chol1D(p);
					double sfq = 0;
					q = 0;
				}

				// Adjust splines by shrinking them so that they go through desired points
				temp = 6/(1+q); 
				// q stays 0 in the interpolating case and when no smoothing was needed, so temp is
				// 0 and f equals y. In the second case p is also 0, so d2f becomes 0 and every
				// segment is straight.
				if (q > 0) temp=temp;
				else temp = 0;
		
				// Residual correction. For example, q=1 gives p=0.5 and temp=3, which equals
				// 6(1-p).
				for (int i = 0; i <= lastElement; i++) this.f[i] = y[i] - temp*Math.pow(dy[i],2)*f[i];

				// Scaling by 6p turns u into second derivatives. get then uses f, d1f, d2f and d3f
				// as Taylor coefficients at the segment start.
				for (int i=0; i <= lastElement; i++) this.d2f[i] *= 6*p;
			
				for (int i = 0; i < lastElement; i++)
				{
					this.d3f[i] = (this.d2f[i+1] - this.d2f[i]) / v[i][3];
					this.d1f[i] = (f[i+1] - f[i]) / v[i][3] - (d2f[i] + d3f[i]/3 * v[i][3])/2 * v[i][3];
				}
			}
		}		
	}
	
	public void calcSpline(boolean isApproximation, double maxMeanDistance)
	{
		if (isApproximation) calcSpline(maxMeanDistance);
		else calcSpline(-1);
	}
	
	public double get(double x)
	{
		return get(x, Double.MAX_VALUE);
	}

	public double get(double x, double maxGap)
	{
		double result = emptyCode - 0.5;
		int i=0;
		boolean find=false;

		if (lastElement > 0)
		{
			while (i < lastElement && !(find = (x >= this.x[i]) && (x<=this.x[i+1]))) i++;
			// The scan stops at the first segment containing x, so a knot shared by two segments
			// uses the left one. If x is outside the range, there are fewer than two points, or
			// the gap is wider than maxGap, the result is emptyCode - 0.5.
			if (find && (this.x[i+1] - this.x[i] <= maxGap))
			{		
				double temp = x - this.x[i];                    
				result = f[i] + temp * (d1f[i] + temp*(d2f[i]+temp*d3f[i]/3)/2);
			}
		}
		return result;
	}
}
