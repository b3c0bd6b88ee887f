/*
 * Answers a year-range request. It reads an account name and password as two serialized Strings
 * from the request body and writes back the Vector of first and last permitted years that
 * LoadsHandler finds for that account. Any failure, including an unknown account, is printed and
 * rethrown as an IOException.
 */
package loads.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns={"/GetLoadsMinMaxYears"})
public class GetLoadsMinMaxYears extends HttpServlet {

	public void service(HttpServletRequest req, HttpServletResponse res)  throws IOException {
		res.setContentType("text/html");
		ObjectInputStream inp = openInput(req.getInputStream());
		ObjectOutputStream out = new ObjectOutputStream (res.getOutputStream());
		try {
			// Reading data from DataPortal
			String username = (String) inp.readObject();
			String password = (String) inp.readObject();

			LoadsHandler SQLhandler = new LoadsHandler();
			// For an unknown account getMinMaxYears returns an empty Vector, so setAccount fails
			// on get(0) and control reaches the catch before anything is written.
			SQLhandler.setAccount(username, password);	
			out.writeObject(SQLhandler.getMinMaxYears());	
			// end of SQL query
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("GetLoadsMinMaxYears: error");
		}
		out.close();
	}

	private static ObjectInputStream openInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Only String is accepted, since both request values are Strings.
				if (!name.equals("java.lang.String")) {
					throw new InvalidClassException(name, "unexpected class in request");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class in request");
			}
		};
	}

}
