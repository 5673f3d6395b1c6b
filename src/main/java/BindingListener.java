/*
 * Logs a session out when its binding object is unbound, then removes the session from the
 * servlet's registry and from LDProcessor's per-session state.
 */
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

	class BindingListener implements HttpSessionBindingListener
	{
		us_pyra servlet;
		int iLogIn ;
		int iLogUt ;

		public BindingListener(us_pyra servlet, int iLogIn, int iLogUt)
		{
			this.servlet = servlet;
			this.iLogIn = iLogIn;
			this.iLogUt = iLogUt;
		}

		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		public void valueUnbound(HttpSessionBindingEvent event)
		{
			HttpSession session = event.getSession();
			// Both flags hold the values captured at construction, and only a logged-in, not
			// logged-out state triggers the automatic logout.
			if(iLogIn != 0 && iLogUt == 0)
			{
				try
				{
					servlet.AutomaticLogout(session);
				}
				catch(Exception e)
				{
					us_pyra.uLog.Log("Timeout logout error");
					System.out.println(e.getMessage());
				}
			}
			servlet.sessionReg.removeSession(session.getId());
			LDProcessor.cleanupSession(session.getId(), servlet.sessionReg);
		}
	}
