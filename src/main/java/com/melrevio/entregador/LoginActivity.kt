package com.melrevio.entregador

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity()
