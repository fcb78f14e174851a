package zenvefen;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class JServerTest
{
    @After
    public void ClearSetting()
    {
        System.clearProperty("zenvefen.server");
    }

    @Test
    public void SettingSendsServiceToAnotherHostKeepingPathAndQuery()
    {
        String url = "http://api.askgeo.com/v1/ACCOUNT_ID/API_KEY/query.xml?databases=TimeZone&points=47.5,11.2";
        assertEquals(url, JServer.Rewrite(url));
        System.setProperty("zenvefen.server", "http://127.0.0.1:8089/");
        assertEquals("http://127.0.0.1:8089/v1/ACCOUNT_ID/API_KEY/query.xml?databases=TimeZone&points=47.5,11.2", JServer.Rewrite(url));
        assertEquals("http://127.0.0.1:8089/12/2182/1428.png", JServer.Rewrite("https://tile.openstreetmap.org/12/2182/1428.png"));
    }
}
