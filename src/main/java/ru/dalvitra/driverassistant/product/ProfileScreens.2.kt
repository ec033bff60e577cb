package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R

/**
 * Clickable is applied only when open is non-null, so a null open leaves the row with no click
 * handling. Padding comes after clickable, so the touch area spans the whole card, padding
 * included. A blank vehicleName shows "Мой автомобиль". Rent above zero reads as rented; zero or
 * less reads as owned.
 */
@Composable fun VehicleEntry(config: DriverConfig, open: (()->Unit)? = null) = Row(Modifier.fillMaxWidth().background(cardColor,RoundedCornerShape(28.dp)).let{ if(open==null) it else it.clickable(onClick=open)}.padding(20.dp),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.CenterVertically){ Box(Modifier.size(48.dp).background(Color(0xFF2C2538),CircleShape),contentAlignment=Alignment.Center){Icon(painterResource(R.drawable.az_profile_car),null,Modifier.size(24.dp),tint=accent)}; Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(3.dp)){Text(config.vehicleName.ifBlank{"Мой автомобиль"},fontSize=16.sp,fontWeight=FontWeight.SemiBold);Text("${energyType(config)} · ${if(config.rent>0) "Аренда" else "Собственный"}",color=muted,fontSize=14.sp,lineHeight=20.sp)} }
